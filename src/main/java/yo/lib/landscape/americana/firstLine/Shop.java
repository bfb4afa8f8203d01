/*
 * A shop building with a garland, one room with two windows and a door, and a ladybug sign. While
 * attached, the ladybug rotates every tick and is the only object passed to neon lighting. On each
 * stage model change the shop checks the notable date. On that date the ladybug is hidden and a
 * ValentineHeart is placed over its spot; on other days the heart is removed. doDetach removes the
 * tick and the heart.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.util.RandomUtil;

import yo.lib.effects.valentine.ValentineHeart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.house.Door;
import yo.lib.town.house.Room;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class Shop extends SimpleHousePart {

    /**
     * Wake time falls between 8.0 and 8.1, and sleep time between 21 and 22, chosen at random each
     * time rooms are added.
     */
    private static Range OPEN_RANGE = new Range(8, 8.1f);
    private static Range CLOSE_RANGE = new Range(21, 22);

    public Door door;
    private DisplayObject myLadybug;
    private ValentineHeart myValentineHeart;

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // lastDeltaMs is converted to seconds, so at π/360 radians per second a full turn of
            // the ladybug takes 720 seconds.
            float delta = (stageModel.ticker.lastDeltaMs / 1000f) * myRotationSpeed;
            myLadybug.setRotation(delta + myLadybug.getRotation());
        }
    };
    private float myRotationSpeed = (float)Math.PI / 360;

    public Shop(String name, float distance) {
        super(name, distance);
        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(225);
        garland.period = 2000;
        garland.offPhase = 0.1f;
        garland.frameFraction = 0.5f;
        garland.setStyle(1);
        this.add(garland);
    }

    @Override
    protected void doAddRooms() {
        myHouse.getRoomFactory();

        Room homeRoom = new Room(myHouse, 2);
        homeRoom.wakeTime = RandomUtil.range(OPEN_RANGE) ;
        homeRoom.sleepTime = RandomUtil.range(CLOSE_RANGE);
        homeRoom.addChild(new SimpleWindow(homeRoom, "w1"));
        homeRoom.addChild(new SimpleWindow(homeRoom, "w2"));

        door = new SimpleDoor(homeRoom);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Point(496 * getVectorScale(), 1119 * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(1);
        homeRoom.addChild(door);
    }


    @Override
    protected void doAttach() {
        // Looked up before the superclass attach runs, because doUpdateLight and updateLadybug
        // both use myLadybug.
        myLadybug = getContentDob().getChildByName("ladybug");
        super.doAttach();
        stageModel.ticker.onTick.add(tick);
        updateLadybug();
    }

    @Override
    protected void doDetach() {
        stageModel.ticker.onTick.remove(tick);
        updateValentine(false);
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // Runs after the superclass handles the delta, and re-checks the date on every change;
        // updateValentine does nothing when the heart is already in the wanted state.
        super.doStageModelChange(delta);
        updateLadybug();
    }

    @Override
    protected void doUpdateLight(float[] matrix, float[] ctv, boolean allDobs) {
        // Only the ladybug is passed to neon lighting.
        updateNeonLight(myLadybug, matrix, ctv, allDobs);
    }

    private void updateLadybug()
    {
        boolean isValentineDay = stageModel.getDay().isNotableDate(2);
        updateValentine(isValentineDay);
        myLadybug.setVisible(!isValentineDay);
    }

    private void updateValentine(boolean flag)
    {
        // The heart counts as shown only while it exists and has a container. This makes hiding
        // and showing idempotent.
        boolean shown = myValentineHeart != null && myValentineHeart.container != null;
        if (shown != flag)
        {
            if (!flag)
            {
                if (myValentineHeart != null && myValentineHeart.container != null)
                {
                    getContentDob().removeChild(myValentineHeart.container);
                    myValentineHeart.detach();
                }
            }
            else
            {
                float scale = 0.75f;
                if (myValentineHeart == null)
                {
                    // The heart object is created once and reused, but each show builds a fresh
                    // container from the sprite tree.
                    myValentineHeart = new ValentineHeart(stageModel, myDistance);
                }

                DisplayObjectContainer effectContainer = (DisplayObjectContainer)getLandscape().getLand().spriteTree.buildDobForKey("ValentineHeartSymbol");
                myValentineHeart.attach(effectContainer);
                // The heart is offset from the ladybug by 2 and 8 vector units; at a vector scale
                // of 2 that is 4 and 16 pixels.
                myValentineHeart.container.setX(myLadybug.getX() + 2 * getVectorScale());
                myValentineHeart.container.setY(myLadybug.getY() + 8 * getVectorScale());
                myValentineHeart.container.setScaleX(scale);
                myValentineHeart.container.setScaleY(scale);
                getContentDob().addChild(myValentineHeart.container);
            }
        }
    }
}
