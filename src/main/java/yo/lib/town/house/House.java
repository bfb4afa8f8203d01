/*
 * Holds a house's rooms and fans attach, detach, play, lighting and hour changes out to each of
 * them in list order. The part that owns the house must call attach before updateLight, because
 * updateLight reads the "body" child of the container that attach stores. updateLight saves the
 * ambient luminance, which RoomLight.update reads back through getLuminance, and it also passes
 * the colour transforms on to every room. dispose releases the room list, so no room-iterating
 * method may be called after it.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;
import rs.lib.time.Ticker;

import yo.lib.stage.landscape.Landscape;

/**
 * A house placed on a landscape.
 */
public class House {
	private DisplayObjectContainer myMc;
	private Landscape myLandscape;
	private DisplayObject mySnowMc;
	public float actorScale = 1;
	private boolean myIsAttached = false;
	private float myLuminance = 1.0f;
	
	/**
	 * Play state that every room gets, including rooms added later through addRoom.
	 */
	private boolean myIsPlay = false;

	private ArrayList<Room> myRooms;
	protected RoomFactory myRoomFactory;
	
	public String name;
	public float distance;
	
	public House(Landscape landscape)
	{
		myLandscape = landscape;
		myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();
	}
	
	public void dispose()
	{
		disposeRooms();
	}
	
	public void attach(DisplayObjectContainer mc)
	{
		myIsAttached = true;
		myMc = mc;
		// May be null when the container has no "snow" child; SimpleHousePart checks for this
		// before tinting it.
		mySnowMc = mc.getChildByName("snow");
		
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			room.attach();
		}
	}
	
	public void detach()
	{
		myIsAttached = false;
		
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			room.detach();
		}
	}
	
	public void addRoom(Room room)
	{
		// A new room copies the current play state, so a room added after setPlay(true) starts out
		// playing too.
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}

	private void disposeRooms()
	{
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			room.dispose();
		}
		// Once this runs, getRooms returns null, and attach, detach, updateLight, setPlay and
		// setRealHour would fail on the null list.
		myRooms = null;
	}

	public ArrayList<Room> getRooms()
	{
		return myRooms;
	}

	public RoomFactory getRoomFactory()
	{
		return myRoomFactory;
	}
	
	public void updateLight(float[] ct, float[] airCt, float luminance)
	{
		DisplayObject body = myMc.getChildByName("body");
		body.setColorTransform(ct);
		
		// Must be stored before the room loop, because room lights read the house luminance when
		// they decide whether the room is dark.
		myLuminance = luminance;
		
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			room.updateLight(ct, airCt);
		}
	}
	
	public void setPlay(boolean play)
	{
		// An unchanged value returns early, so repeated calls don't re-send the same state to
		// every room.
		if(myIsPlay == play) return;
		myIsPlay = play;
		
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			room.setPlay(play);
		}
	}
	
	public void setRealHour(float hour)
	{
		int len = myRooms.size();
		for(int i = 0; i < len; i++) {
			Room room = myRooms.get(i);
			RoomLight light = room.light;
			// Setting the hour alone does nothing visible; update() recomputes on/off and the
			// visited timer from it.
			light.time = hour;
			light.update();
		}
	}
	
	public DisplayObjectContainer getMc()
	{
		return myMc;
	}

	public DisplayObject getSnowMc()
	{
		return mySnowMc;
	}
	
	public Landscape getLandscape()
	{
		return myLandscape;
	}

	public SpriteTree getSpriteTree()
	{
		return myLandscape.getLand().spriteTree;
	}
	
	public Ticker getTicker()
	{
		return myLandscape.getStageModel().ticker;
	}
	
	public float getLuminance()
	{
		return myLuminance;
	}
	
	public boolean isAttached()
	{
		return myIsAttached;
	}
}
