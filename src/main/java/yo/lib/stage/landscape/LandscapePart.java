/*
 * Builds a tree of landscape parts. Each part binds to a display object, found by its path inside
 * the parent's content container or created on demand, and shifts it for parallax. The lifecycle
 * runs init, then start, then attach, and detach and dispose reverse it. Each public step does its
 * own work through a protected do-hook and then walks into the children, so subclasses override
 * hooks rather than the walkers. A child added to a parent that is already initialized or started
 * catches up at once. The landscape, the stage model and the parallax distance come lazily from
 * ancestors and are cached per part.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class LandscapePart {

    /**
     * Dispatched on every detach, after the children are detached and before doDetach runs and the
     * display object is released.
     */
    public Signal onDetach = new Signal();

    /**
     * Position in vector units, applied only to display objects created by doCreateDob and scaled
     * by getVectorScale; NaN leaves the created position unchanged.
     */
    public float vectorX = Float.NaN;
    public float vectorY = Float.NaN;

    protected Landscape myLandscape;

    /**
     * The display object this part controls while attached, and null otherwise; myCreatedDob is
     * set only when this part created it, and only that object is removed again on detach.
     */
    protected DisplayObject myDob;
    protected DisplayObject myCreatedDob;
    /**
     * Container for the children's display objects; when null in auto mode, getContentDob falls
     * back to myDob and then to the parent's content.
     */
    protected DisplayObjectContainer myContentDob;

    public YoStageModel stageModel;

    /**
     * Distance in meters, turned into the display object's pseudoZ by multiplying by
     * pixelsPerMeter, e.g. 5 m at 20 pixels per meter gives pseudoZ 100.
     */
    protected float myDistance = Float.NaN;
    /**
     * Holds a pseudoZ given before any landscape was set; init turns it into myDistance.
     */
    private float myPseudoZ = Float.NaN;

    protected boolean myIsInitiallized = false;
    protected boolean myIsStarted = false;
    protected boolean myIsAttached = false;

    private boolean myIsVisible = true;
    protected float myDpiScale = Float.NaN;
    private float myDpiScaleCache = Float.NaN;
    protected boolean myIsDisposed = false;

    /**
     * When false, getContentDob returns only myContentDob, and attach skips doContentAttach and
     * the children.
     */
    protected boolean myIsAutoContentDob = true;

    /**
     * Position of the display object when it was attached; parallax shifts are added to it and
     * detach restores it.
     */
    protected Point myInitialLocation;
    /**
     * Height measured at attach, used as the base for vertical stretching in doReflectParallax.
     */
    private float myInitialHeight = 0;

    protected LandscapePart myParent;

    /**
     * The part's own parallax distance, where NaN means it is inherited from the nearest ancestor
     * that sets one; the Y and near variants, when set, take over the vertical shift and enable
     * vertical scaling.
     */
    protected float myParallaxDistance = Float.NaN;
    protected float myYParallaxDistance = Float.NaN;
    protected float myNearParallaxDistance = Float.NaN;

    /**
     * Cache for isParallaxSetInDescendant, filled on the first call and kept afterwards.
     */
    private boolean myIsParallaxSetInDescendant = false;
    private boolean myIsParallaxSetInDescendantValid = false;

    /**
     * Cache for requestDobParallaxDistance, cleared by setParallaxDistance for this part and for
     * the descendants that inherit from it.
     */
    private float myDobParallaxDistance = Float.NaN;
    private boolean myIsDobParallaxDistanceValid = false;

    /**
     * Slash-separated path of the display object relative to the parent's content container; null
     * means the part has no display object of its own.
     */
    protected String myPath;
    /**
     * Name of a sibling display object at whose index a newly created display object is inserted.
     */
    private String  myAnchor;

    protected ArrayList<LandscapePart> myChildren;

    public LandscapePart()
    {
        this(null);
    }

    public LandscapePart(String path){
        this(path, null);
    }

    public LandscapePart(String path, String anchor){
        myPath = path;
        myAnchor = anchor;
        myChildren = new ArrayList<>();
    }

    /**
     * Subclasses overriding this method must call super.init();
     */
    public void init() {
        // The flag is set before doInit and before the children, so an add call made from either
        // one initializes the new child at once.
        myIsInitiallized = true;
        doInit();
        // A pseudoZ stored before the landscape could be reached becomes a distance here, with
        // getLandscape now resolving through the parent.
        if (!Float.isNaN(myPseudoZ))
            setDistance(myPseudoZ / getLandscape().pixelsPerMeter);
        int n = myChildren.size();
        for (int i = 0; i < n; i++)
            myChildren.get(i).init();
    }

    protected void doInit() {

    }

    /**
     * Lets this part and then every descendant, depth-first, add subtasks to one shared preload
     * task.
     */
    public void contributePreloadTask(CompositeTask task, YoStage stage) {
        doContributePreloadTask(task, stage);
        int n = myChildren.size();
        for (int i = 0; i < n; i++)
            myChildren.get(i).contributePreloadTask(task, stage);
    }

    protected void doContributePreloadTask(CompositeTask task, YoStage stage) {

    }

    /**
     * Dereferences myParent, so it expects a parent; it is reached from add or from the parent's
     * own start.
     */
    void start() {
        if (myIsStarted) {
            D.severe("LandscapePart.start(), second time call");
            return;
        }
        startShallow();
        // Attaches only when the parent is attached and offers a content container; a hidden part
        // instead hides any display object already present at its path.
        if (myParent.isAttached() && myParent.getContentDob() != null){
            if (myIsVisible)
                attachShallow();
            else
                hideStageDob();
        }
        // Each child starts, and attaches itself, by the same rule; children that are already
        // started are skipped, so they do not report a second call.
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            LandscapePart p = myChildren.get(i);
            if (p.isStarted()) continue;
            p.start();
        }
    }

    private void startShallow() {
        if (myIsStarted) {
            D.severe("LandscapePart.startShallow(), second time call");
            return;
        }
        // stageModel is captured before doStart so the hook can use it.
        stageModel = getLandscape().getStageModel();
        doStart();
        myIsStarted = true;
    }

    public void dispose() {
        // Tears down in this order: detach if attached, dispose all children, run doDispose, then
        // unlink from the parent, which is what lets the parent's removeAll loop see its list
        // shrink.
        if (myIsAttached)
            detach();
        removeAll();
        doDispose();
        if (myParent != null) {
            myParent.remove(this);
            myParent  = null;
        }
        myLandscape = null;
        myIsDisposed = true;
    }

    /**
     * This method must not access child parts!
     */
    protected void doStart() {
    }

    /**
     * This method must not access child parts!
     */
    protected void doDispose() {

    }

    void attach() {
        // Starts this part alone if needed, without its children, then attaches its display
        // object; children are attached only when a content container exists and auto content mode
        // is on, after doContentAttach, and doAfterAttach runs last with the children in place.
        if (!myIsStarted)
            startShallow();
        if (myIsAttached) {
            D.severe("LandscapePart.attach(), second call");
            return;
        }
        attachShallow();
        if (getContentDob() != null && myIsAutoContentDob) {
            doContentAttach();
            attachChildren();
        }
        doAfterAttach();
    }

    private void attachShallow() {
        if (myIsAttached) {
            D.severe("LandscapePart.attachShallow(), second call");
            return;
        }
        // The flag is set before attachDob and doAttach, so a setContentDob call from the hook
        // attaches the children at once.
        myIsAttached = true;
        attachDob();
        doAttach();
    }

    void detach() {

        if (!myIsAttached) {
            D.severe("LandscapePart.detach(), part instanceof not attached");
            return;
        }
        // Reverses attach: the children and doContentDetach first, then the onDetach listeners and
        // doDetach, which still see the display object, and finally the display object itself.
        myIsAttached = false;
        detachChildren();
        if (getContentDob() != null && myIsAutoContentDob)
            doContentDetach();
        onDetach.dispatch(null);
        doDetach();
        if (myDob != null)
            detachDob();
    }

    /**
     * Does not touch child parts.
     */
    protected void doAttach() {

    }

    /**
     * Does not touch child parts.
     */
    protected void doAfterAttach() {

    }

    /**
     * Does not touch child parts.
     */
    protected void doDetach() {

    }

    /**
     * Use this method instead of doAttach() if your part has child parts.
     */
    protected void doContentAttach() {

    }

    /**
     * Use this method instead of doDetach() if your part has child parts.
     */
    protected void doContentDetach() {

    }

    /**
     * Attaches each visible child that is not yet attached; an invisible child only hides the
     * display object at its path.
     */
    protected final void attachChildren() {
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            LandscapePart lp = myChildren.get(i);
            if (lp.isVisible()) {
                if (!lp.isAttached())
                    lp.attach();
            } else lp.hideStageDob();

        }
    }

    protected final void detachChildren() {
        int n = myChildren.size();
        // Copy first, detaching may modify the children list
        ArrayList<LandscapePart> closure = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            closure.add(myChildren.get(i));
        for (int i = 0; i < n; i++) {
            LandscapePart lp = closure.get(i);
            if (lp.isAttached())
                lp.detach();
        }
    }

    /**
     * A non-null myDob means this part already holds a display object.
     */
    protected void attachDob() {
        if (myDob != null) {
            D.severe("LandscapePart.attachDob(), sprite instanceof already attached");
            return;
        }
        doAttachDob();
    }

    protected void doAttachDob() {
        // The text before the last slash is looked up from the parent's content and must be a
        // container, and the rest is the child name; for example, 'trees/oak' finds 'trees' and
        // then looks for 'oak' inside it.
        if (myPath == null) return;
        String p = myPath;
        DisplayObjectContainer parent = myParent.getContentDob();
        int index = myPath.lastIndexOf("/");
        if (index != -1) {
            p = myPath.substring(index + 1);
            DisplayObject parentDob = DisplayUtil.findDisplayObject(parent, myPath.substring(0, index));
            if (!(parentDob instanceof DisplayObjectContainer)) {
                D.severe("LandscapePart.doAttachDob(), parent instanceof not container");
                return;
            }
            parent = (DisplayObjectContainer)parentDob;
        }
        // An existing display object is reused and shown; otherwise one is created, named,
        // positioned and inserted.
        DisplayObject dob = parent.getChildByName(p);
        if (dob != null) {
            dob.setVisible(true);
            if (!Float.isNaN(myDistance))
                dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
            myDob = dob;
        } else {
            dob = doCreateDob();
            if (!Float.isNaN(myDistance))
                dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
            myCreatedDob = dob;
            myDob = dob;
            if (!Float.isNaN(myDistance))
                dob.pseudoZ = myDistance * myLandscape.pixelsPerMeter;
            if (!Float.isNaN(vectorX))
                dob.setX(vectorX * getVectorScale());
            if (!Float.isNaN(vectorY))
                dob.setY(vectorY * getVectorScale());
            dob.name = p;
            // Without an anchor the new object goes on top; with one it takes the anchor's index
            // and so sits just below it, and a missing anchor falls back to the last child's
            // index.
            if (myAnchor == null)
                parent.addChild(dob);
            else {
                int anchorIndex;
                DisplayObject adob = parent.getChildByName(myAnchor);
                if (adob == null) {
                    D.severe("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
                    anchorIndex = parent.children.size() - 1;
                } else {
                    anchorIndex = parent.children.indexOf(adob);
                    if (anchorIndex == -1) {
                        D.severe("LandscapePart, anchorIndex = -1, myPath=" + myPath + ", myAnchor=" + myAnchor);
                        anchorIndex = parent.children.size() - 1;
                    }
                }
                parent.addChildAt(dob, anchorIndex);
            }
        }
        // The location is recorded after both reuse and creation, so parallax shifts and the
        // restore on detach start from here.
        setInitialLocation(dob.getX(), dob.getY());
        myInitialHeight = DisplayUtil.hackGetHeight(myDob);
    }

    /**
     * The default is an empty container, so child parts can place their objects inside it.
     */
    protected DisplayObject doCreateDob() {
        return new DisplayObjectContainer();
    }

    private void detachDob() {
        if (myDob == null) {
            D.severe("LandscapePart.detachDob(), sprite is not attached");
            return;
        }
        doDetachDob();
        // Puts the display object back at its recorded place after removal, so a reused one is in
        // its starting position for the next attach.
        if (myInitialLocation != null) {
            myDob.setX(myInitialLocation.x);
            myDob.setY(myInitialLocation.y);
        }
        myDob = null;
    }

    protected void doDetachDob() {
        // Only an object this part created is removed; a reused one stays in the scene.
        if (myCreatedDob != null
                && myCreatedDob.parent != null)
            myCreatedDob.parent.removeChild(myCreatedDob);
        myCreatedDob = null;
    }

    /**
     * Init and start child if necessary.
     */
    public void add(LandscapePart lp) {
        myChildren.add(lp);
        // The parent link is set before init and start, since both reach the landscape and the
        // content container through it.
        lp.myParent = this;
        if (myIsInitiallized && !lp.myIsInitiallized)
            lp.init();
        if (myIsStarted && !lp.myIsStarted)
            lp.start();
    }

    public void remove(LandscapePart lp) {
        // Does not clear the child's myParent; dispose clears it itself after calling this.
        if (lp.myParent != this) return;
        int index = myChildren.indexOf(lp);
        if (index != -1)
            myChildren.remove(index);
        else
            D.severe("LandscapePart.remove(), child not found in parent array.");
    }

    public void removeAll() {
        // Each dispose removes the child from this list, so the loop always takes index 0; the
        // limit of 1000 ends the loop if a child stays in the list.
        int nLimit = 1000;
        while (myChildren.size() != 0) {
            LandscapePart p = myChildren.get(0);
            p.dispose();
            nLimit--;
            if (nLimit < 0) {
                D.severe("infinite loop in LandscapePart");
                break;
            }
        }
        // A fresh list drops any children still left when the limit was reached.
        myChildren = new ArrayList<>();
    }

    public void setPlay(boolean value) {
        // Passes the value on to attached children only; detached ones are not told.
        doPlay(value);
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            LandscapePart lp = myChildren.get(i);
            if (lp.isAttached())
                lp.setPlay(value);
        }
    }

    public boolean isPlay() {
        return getLandscape().isPlay();
    }

    /**
     * Does not touch child parts.
     */
    protected void doPlay(boolean value) {

    }

    public void setDistance(float value) {
        if (myDistance != value)
            myDistance = value;
    }

    public float getDistance() {
        return myDistance;
    }

    public void setPseudoZ(float pseudoZ) {
        // Before a landscape is set, the value is stored for init; afterwards it is converted at
        // once, e.g. pseudoZ 300 at 30 pixels per meter gives distance 10.
        if (myLandscape == null)
            myPseudoZ = pseudoZ;
        else if (Float.isNaN(myLandscape.pixelsPerMeter))
            D.severe("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
        else {
            float distance = pseudoZ / myLandscape.pixelsPerMeter;
            setDistance(distance);
        }
    }

    /**
     * Propagates stage model changes to child parts while attached.
     */
    void stageModelChange(YoStageModelDelta delta) {
        // Stopping at a detached part skips its whole subtree.
        if (!myIsAttached) return;
        doStageModelChange(delta);
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            myChildren.get(i).stageModelChange(delta);
        }
    }

    protected void doStageModelChange(YoStageModelDelta delta) {

    }

    public boolean specialEvent(String value) {
        // Offers the event to this part and then to the children depth-first, stopping at the
        // first one that returns true.
        if (doSpecialEvent(value))
            return true;
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            LandscapePart lp = myChildren.get(i);
            if (lp.specialEvent(value)) return true;
        }
        return false;
    }

    protected boolean doSpecialEvent(String value) {
        return false;
    }

    public void layout() {
        // The part's own layout always runs; children run only when they are attached and visible.
        doLayout();
        int n = myChildren.size();
        for (int i = 0; i < n; i++) {
            LandscapePart lp = myChildren.get(i);
            if (!lp.isAttached() || !lp.isVisible()) continue;
            lp.layout();
        }
    }

    protected void doLayout() {

    }

    protected DisplayObject createDobForKey(String key) {
        // Asks each ancestor in turn, and the root returns null unless a subclass handles the key.
        return myParent == null ? null : myParent.createDobForKey(key);
    }

    protected ILandscapeHost getLandscapeHost() {
        // Reads the field directly, so the landscape must already be set or resolved by
        // getLandscape.
        return myLandscape.getHost();
    }

    public void setContentDob(DisplayObjectContainer value) {
        // Swapping containers first detaches the children and runs doContentDetach for the old
        // one; then, only while attached, it runs doContentAttach and reattaches the children into
        // the new one, and passing null leaves the children detached.
        if (myContentDob == value)
            return;
        if (myContentDob != null) {
            detachChildren();
            doContentDetach();
        }
        myContentDob = value;
        if (myContentDob != null && myIsAttached) {
            doContentAttach();
            attachChildren();
        }
    }

    public DisplayObjectContainer getContentDob() {
        if (!myIsAutoContentDob)
            return myContentDob;
        // In auto mode the lookup falls back from the content container to myDob and then up the
        // parent chain; a result that is not a container yields null.
        DisplayObject result = myContentDob == null ? myDob : myContentDob;
        if (result == null)
            result = myParent.getContentDob();
        return (result instanceof DisplayObjectContainer) ? (DisplayObjectContainer) result : null ;
    }

    public DisplayObject getDob() {
        return myDob;
    }

    public boolean isStarted() {
        return myIsStarted;
    }

    public boolean isAttached() {
        return myIsAttached;
    }

    protected void setLandscape(Landscape value) {
        myLandscape = value;
    }

    public Landscape getLandscape() {
        // Resolved from the nearest ancestor on the first call and cached; stays null while there
        // is no parent and no landscape.
        if (myLandscape == null) {
            if (myParent == null) return null;
            myLandscape = myParent.getLandscape();
        }
        return myLandscape;
    }

    public void setVisible(boolean value) {
        // Showing attaches only under an attached parent; hiding detaches the part and then hides
        // the display object at its path, which can only be found there if it was reused rather
        // than created.
        if (myIsVisible == value) return;
        myIsVisible = value;
        if (value) {
            if (myParent.isAttached())
                attach();
        } else if (isAttached()) {
            detach();
            hideStageDob();
        }
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    protected void setDistanceColorTransform(DisplayObject ob, float distance) {
        if (ob == null) D.severeStackTrace("ob is null");
        else setDistanceColorTransform(ob, distance, "ground");
    }

    protected void setDistanceColorTransform(DisplayObject ob, float distance, String groundName) {
        // Fills the display object's color transform vector from the stage model for this distance
        // and ground name, then applies it.
        float[] ct = ob.requestColorTransform();
        stageModel.findColorTransform(ct, distance, groundName);
        ob.applyColorTransform();
    }

    private void hideStageDob() {
        if (myPath == null) return;
        // Looks up the full path, slashes included, from the parent's content.
        DisplayObject dob = DisplayUtil.findDisplayObject(myParent.getContentDob(), myPath);
        if (dob != null)
            dob.setVisible(false);
    }

    public void reflectParallax() {
        doReflectParallax();
    }

    protected void doReflectParallax() {
        // The horizontal shift always comes from the inherited parallax distance, and the vertical
        // one comes from myYParallaxDistance when that is set; with a near distance the object is
        // stretched vertically by the gap between the two vertical shifts, e.g. initial height
        // 100, shift 10 and near shift 30 give scaleY (30 - 10 + 100) / 100 = 1.2.
        DisplayObject dob = getDob();
        if (dob == null) return;
        float distance = requestDobParallaxDistance();
        Point dl = myLandscape.projectShiftAtDistance(distance);
        if (myInitialLocation != null) {
            dob.setX(myInitialLocation.x + dl.x);
            if (!Float.isNaN(myYParallaxDistance))
                dl = myLandscape.projectShiftAtDistance(myYParallaxDistance);
            dob.setY(myInitialLocation.y + dl.y);
            float vdl = dl.y;
            if (!Float.isNaN(myNearParallaxDistance)) {
                dl = myLandscape.projectShiftAtDistance(myNearParallaxDistance);
                dob.setScaleY((dl.y - vdl + myInitialHeight) / myInitialHeight);
            }
        } else {
            // Without a recorded location, the shift itself becomes the position.
            dob.setX(dl.x);
            dob.setY(dl.y);
        }
    }

    public void setParallaxDistance(float value) {
        if (myParallaxDistance == value) return;
        myParallaxDistance = value;
        // Clears the cached value here and in the descendants that inherit it.
        deepResetDobParallaxDistance(this);
    }

    public float getParallaxDistance() {
        return myParallaxDistance;
    }

    public void setNearParallaxDistance(float value) {
        // Read directly on each reflect, so no cache reset is needed.
        if (myNearParallaxDistance == value) return;
        myNearParallaxDistance = value;
    }

    protected float requestDobParallaxDistance() {
        if (myIsDobParallaxDistanceValid)
            return myDobParallaxDistance;
        // The walk stops at the root, so the result stays NaN when no part up to the root sets a
        // distance; it reads myLandscape directly, so the landscape must already be resolved.
        float distance = myParallaxDistance;
        LandscapeRootPart root = myLandscape.getRootPart();
        LandscapePart p = this;
        // Inherit the parallax distance from the nearest ancestor that has one
        while (Float.isNaN(distance) && p != root) {
            p = p.myParent;
            distance = p.myParallaxDistance;
        }
        myDobParallaxDistance = distance;
        myIsDobParallaxDistanceValid = true;
        return distance;
    }

    public boolean isParallaxSetInDescendant() {
        // True when any child sets its own distance or has a descendant that does; computed once,
        // then kept.
        if (myIsParallaxSetInDescendantValid)
            return myIsParallaxSetInDescendant;
        int n = myChildren.size();
        boolean v = false;
        for (int i = 0; i < n; i++) {
            LandscapePart p = myChildren.get(i);
            v = !Float.isNaN(p.myParallaxDistance) || p.isParallaxSetInDescendant();
            if (v) break;
        }
        myIsParallaxSetInDescendant = v;
        myIsParallaxSetInDescendantValid = true;
        return myIsParallaxSetInDescendant;
    }

    private static void deepResetDobParallaxDistance(LandscapePart p) {
        p.myDobParallaxDistance = Float.NaN;
        p.myIsDobParallaxDistanceValid = false;
        ArrayList<LandscapePart> pp = p.myChildren;
        int n = pp.size();
        for (int i = 0; i < n; i++) {
            LandscapePart pi = pp.get(i);
            // Skips children that set their own distance, since they do not inherit, and childless
            // children whose cache is already clear.
            if (!Float.isNaN(pi.myParallaxDistance)) continue;
            if (!pi.myIsDobParallaxDistanceValid && pi.myChildren.isEmpty()) continue;
            deepResetDobParallaxDistance(pi);
        }
    }

    public void setInitialLocation(float x, float y) {
        // Updates the existing Point in place rather than replacing it.
        if (myInitialLocation == null)
            myInitialLocation = new Point(x, y);
        else {
            myInitialLocation.x = x;
            myInitialLocation.y = y;
        }
    }

    public LandscapePart getParent() {
        return myParent;
    }

    public RsSoundManager getSoundManager()
    {
        // Both this and getVectorScale need a landscape reachable through getLandscape.
        return getLandscape().getStageModel().soundManager;
    }

    public float getVectorScale()
    {
        return getLandscape().getVectorScale();
    }
}
