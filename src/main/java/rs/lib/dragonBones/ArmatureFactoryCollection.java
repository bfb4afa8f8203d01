package rs.lib.dragonBones;

import java.util.HashMap;

import dragonBones.ArmatureFactory;

/**
 * The armature factories of loaded skeletons, by skeleton name (the last segment of the skeleton's folder).
 */
public class ArmatureFactoryCollection {
    private final HashMap<String, ArmatureFactory> myFactories = new HashMap<>();

    /** Null when no skeleton of that name was loaded. */
    public ArmatureFactory requestArmatureFactory(String name) {
        return myFactories.get(name);
    }

    void add(String name, ArmatureFactory factory) {
        myFactories.put(name, factory);
    }
}
