/*
 * Maps a creature name to a new NewMan, Cat or Dog built from a CreatureContext; an instance keeps
 * one context for making men.
 */
package yo.lib.town.man;

import rs.lib.D;

import yo.lib.town.cat.Cat;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.dog.Dog;

/**
 * Makes the creatures of the street by name: "new_man", "cat" or "dog".
 */
public class ClassicCreatureFactory {
	private CreatureContext myContext;

	public ClassicCreatureFactory(CreatureContext context) {
		myContext = context;
	}

	public static Creature create(CreatureContext context, String name) {
		if ("new_man".equals(name)) return new NewMan(context);
		if ("cat".equals(name)) return new Cat(context);
		if ("dog".equals(name)) return new Dog(context);
		// An unknown name is logged as severe and gives null instead of throwing.
		D.severe("ClassicCreatureFactory.create(), unknown creature, name=" + name);
		return null;
	}

	public Man createMan(String name) {
		// Throws ClassCastException if the created creature is not a Man; a null from an unknown
		// name is returned as null.
		return (Man) create(myContext, name);
	}
}
