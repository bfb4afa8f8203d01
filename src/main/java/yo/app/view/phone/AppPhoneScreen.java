package yo.app.view.phone;

import rs.lib.D;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import yo.app.App;
import yo.app.model.AppModel;
import yo.app.view.AppView;
import yo.app.view.InspectorFolderController;
import yo.app.view.screen.AlarmPromptController;
import yo.app.view.screen.AppScreen;
import yo.app.view.screen.ForecastPanelController;
import yo.app.view.screen.HeaderController;
import yo.app.view.screen.InfoPanelController;
import yo.app.view.screen.LiveButtonController;
import yo.app.view.screen.RefreshSwitchController;
import yo.app.view.screen.TimeBarController;
import yo.app.view.screen.TimeIndicatorController;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsUi;
import yo.lib.YoLibrary;
import yo.lib.stage.YoStage;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.phone.PhoneInspector;

public class AppPhoneScreen extends AppScreen {
    /**
     * The screen's size changed since the last layout (the device turned).
     */
    private boolean myWasResized = false;

    public AppPhoneScreen(App app) {
        super(app);
    }

    @Override
    protected void doAfterPreload() {
        D.logLiveButton("AppPhoneScreen.doAfterPreload()");
        // These controllers must exist before doLayout() runs, because layout uses them without
        // null checks.
        myHeaderController = new HeaderController(myApp);
        myForecastPanelController = new ForecastPanelController(myApp);
        myTimeBarController = new TimeBarController(myApp);
        myTimeIndicatorController = new TimeIndicatorController(this);
        myInspectorFolderController = new InspectorFolderController(this);
        myInfoPanelController = new InfoPanelController(this);
        myLiveButtonController = new LiveButtonController(this);
        myRefreshSwitchController = new RefreshSwitchController(this);
        myAlarmPromptController = new AlarmPromptController(this);

        // The time bar container is added first and sits lowest in the top HUD's stack. doLayout()
        // later inserts the inspector at the container's index, which puts the inspector beneath
        // the container and every view added after it.
        myTimeBarContainer = new DisplayObjectContainer();
        getTopHud().addChild(myTimeBarContainer);
        //place controller views here in desired z_index order
        getTopHud().addChild(myHeaderController.requestView());
        getTopHud().addChild(myForecastPanelController.requestView());
        getTopHud().addChild(myTimeBarController.requestView());
        getTopHud().addChild(myTimeIndicatorController.requestView());

        addChild(yostage);
        
        DisplayUtil.nest(this, getHud(), true);
        
        // Swipe page 0 is selected with the full HUD and page 1 otherwise.
        int selectedIndex = OptionsUi.isFullHud() ? 0 : 1;
        getTopHud().getSwipeController().setSelectedIndex(selectedIndex);
        
        // Removed again in doBeforeChildrenDispose().
        Options.geti().onChange.add(onOptionsChange);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // myTimeBarController is set only by doAfterPreload(), so a screen that never preloaded
        // skips controller disposal.
        if(myTimeBarController != null) {
            myHeaderController.dispose();
            myHeaderController = null;
            myForecastPanelController.dispose();
            myForecastPanelController = null;
            myTimeBarController.dispose();
            myTimeBarController = null;
            myTimeIndicatorController.dispose();
            myTimeIndicatorController = null;
            myInspectorFolderController.dispose();
            myInspectorFolderController = null;
            myInfoPanelController.dispose();
            myInfoPanelController = null;
            myLiveButtonController.dispose();
            myLiveButtonController = null;
            Options.geti().onChange.remove(onOptionsChange);
        }
        
        // Controllers are released first; the base class then disposes the children.
        super.doBeforeChildrenDispose();
    }

    @Override
    public void setSize(float width, float height) {
        // The sizes are compared before super.setSize() changes them, so setting the same size
        // leaves the flag alone. doLayout() clears the flag after telling the inspector.
        if (width != getWidth() || height != getHeight()) myWasResized = true;
        super.setSize(width, height);
        D.logLiveButton("AppPhoneScreen.setSize(), width=" + width + ", height=" + height);
    }

    @Override
    protected void doSetUiEnabled(boolean enabled) {
    }

    @Override
    protected void doLayout() {
        D.logLiveButton("AppPhoneScreen.doLayout()");

        boolean isRtls = RsLocale.rtl;
        AppModel model = myApp.getModel();
        AppView view = myApp.getView();

        boolean hasFullHud = OptionsUi.isFullHud();
        Stage stage = view.getStage();
        float density = stage.getUiManager().dpiScale;
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // A zero width or height means the screen has no size yet; layout is skipped and a severe
        // log is written instead.
        if (viewWidth != 0 && viewHeight != 0) {
            // y is the running bottom edge of the stacked top bars. Each visible bar is placed at
            // floor(y) and adds its height; with density 2, a visible header is 224 high, so the
            // forecast panel starts at y = 224.
            float y = 0;
            float hudMargins = 4 * density;
            float stageHMargin = 4 * density;
            verticalGap = hudMargins;
            horizontalGap = stageHMargin;

            if (myDialogGlass.parent != null) {
                myDialogGlass.setWidth(getWidth());
                myDialogGlass.setHeight(getHeight());
            }
            float contentBottom;
            // HUD pieces are placed only when the HUD is attached and visible; otherwise y stays 0
            // for the prompt placement further down.
            if (getHud().parent != null && getHud().isVisible()) {
                RsControl header = myHeaderController.requestView();
                boolean isHeaderVisible;

                // The header appears only in portrait orientation and when the options allow it.
                isHeaderVisible = this.stage.isPortraitOrientation() && OptionsUi.isComponentVisible("header");

                if (header != null) {
                    header.setVisible(isHeaderVisible);
                }

                if (isHeaderVisible) {
                    header.setX(0);
                    header.setY((float) Math.floor(y));
                    header.setSize(viewWidth, (float) Math.floor(112 * density));
                    y += header.getHeight();
                }

                boolean isPanelVisible = OptionsUi.isComponentVisible("forecastPanel");
                RsControl panel = myForecastPanelController.requestView();
                if (panel != null) {
                    panel.setVisible(isPanelVisible);
                }

                if (isPanelVisible) {
                    boolean roundForecastTop = this.stage.isPortraitOrientation();
                    myForecastPanelController.getView().setRoundTop(roundForecastTop);
                    panel.setWidth(viewWidth);
                    // The panel is validated after its width is set, so its height is current
                    // before y advances.
                    panel.validate();
                    panel.setX(0);
                    panel.setY((float) Math.floor(y));
                    y += panel.getHeight();
                }

                RsControl timeBar;
                boolean isTimeBarVisible;

                isTimeBarVisible = OptionsUi.isComponentVisible("timeBar") && this.stage.isPortraitOrientation();


                timeBar = myTimeBarController.requestView();
                if (timeBar != null) {
                    timeBar.setVisible(isTimeBarVisible);
                }
                if (isTimeBarVisible) {
                    timeBar.setWidth(viewWidth);
                    timeBar.validate();
                    timeBar.setX(0);
                    timeBar.setY((float) Math.floor(y));
                    y += timeBar.getHeight();
                }

                // Bottom of the stacked bars, later used as the top HUD's top height.
                int topBarBottom = (int) y;
                InspectorFolder inspector = myInspectorFolderController.getView();

                // The inspector is created on the first layout that has the HUD visible, then
                // inserted beneath the time bar container.
                if (inspector == null) {
                    PhoneInspector phoneInspector = new PhoneInspector(model.getMomentModel());
                    phoneInspector.setInteractive(true);
                    TemperatureIndicator temperatureIndicator = new TemperatureIndicator(model.getMomentModel());
                    inspector = myInspectorFolderController.createView(phoneInspector, temperatureIndicator);
                    int index = getTopHud().children.indexOf(myTimeBarContainer);
                    getTopHud().addChildAt(inspector, index);
                }

                // A size change since the last layout is passed to the inspector once, and then
                // the flag is cleared.
                if (myWasResized) {
                    inspector.wasRotated();
                    myWasResized = false;
                }
                if (inspector != null) {
                    inspector.setVisible(true);
                }

                // With the full HUD in landscape, the inspector does not take input.
                myInspectorFolderController.getView().setInteractive(!hasFullHud || this.stage.isPortraitOrientation());

                // The temperature indicator is expandable only in portrait with the full HUD.
                boolean isTIExpandable = this.stage.isPortraitOrientation() && hasFullHud;
                TemperatureIndicator temp = myInspectorFolderController.getTemperatureIndicator();
                temp.setExpandable(isTIExpandable);
                temp.validate();

                inspector.setWidth(viewWidth);
                inspector.setStageHorizontalMargin((int) stageHMargin);
                inspector.validate();
                inspector.setX(0);
                inspector.setY(y + hudMargins);
                float hudBottom;
                contentBottom = inspector.getY() + inspector.getHeight();
                // When the inspector is closed, the top HUD ends at the bars' bottom instead of
                // the inspector's bottom.
                hudBottom = inspector.isOpen() ? contentBottom : y;
                int topHeight = topBarBottom;

                if (D.SCREEN_SHOOTING_CLEAN_SCREEN) {
                    // Clean-screen screenshot mode adds 140 * density to the top height.
                    topHeight += 140 * density;
                }

                getTopHud().setSize(getWidth(), hudBottom);
                getTopHud().setTopHeight(topHeight);

                // top and contentHeight start at the inspector's bottom. contentHeight only grows
                // as later controls are placed.
                int top = (int) contentBottom;
                float contentHeight = top;
                int liveButtonBaseY = (int) (contentBottom + hudMargins);
                RsControl timeIndicator = myTimeIndicatorController.requestView();
                if (timeIndicator != null) {
                    timeIndicator.setVisible(true);
                }
                timeIndicator.validate();
                float timeIndicatorY = y + hudMargins;
                // With the inspector closed, the time indicator's bottom becomes top, and
                // contentHeight grows if the indicator reaches lower.
                if (!inspector.isOpen()) {
                    top = (int) (timeIndicator.getHeight() + timeIndicatorY);
                    if (top > contentHeight) {
                        contentHeight = top;
                    }
                }

                int timeIndicatorX;
                // With the full HUD and an open inspector, the time indicator is parked off the
                // left edge at -(width + 60 * density). Otherwise it sits at the left margin, and
                // for left-to-right locales the live button's base moves one margin below top.
                if (hasFullHud && inspector.isOpen()) {
                    timeIndicatorX = (int) (-timeIndicator.getWidth() - 60 * density);
                } else {
                    if (!isRtls) {
                        liveButtonBaseY = (int) (top + hudMargins);
                    }
                    timeIndicatorX = (int) stageHMargin;
                }
                timeIndicator.setX(timeIndicatorX);
                timeIndicator.setY((int) timeIndicatorY);

                RsControl refreshSwitch = myRefreshSwitchController.requestView();

                // The refresh switch is attached on the first layout. Its base point is the
                // horizontal centre at the top HUD's bottom.
                if (refreshSwitch.parent == null) {
                    getTopHud().addChild(refreshSwitch);
                }
                float refreshX = viewWidth / 2;
                float refreshY = hudBottom;
                myRefreshSwitchController.setBaseLocation((int) refreshX, (int) refreshY);

                float liveButtonX = (float) Math.floor(stageHMargin);
                float liveButtonY = (float) Math.floor(contentHeight + hudMargins);

                RsControl liveButton = myLiveButtonController.getView();
                // The live button is created lazily and added on top of the top HUD's existing
                // children.
                if (liveButton == null) {
                    liveButton = myLiveButtonController.createView();
                    getTopHud().addChild(liveButton);
                }

                liveButton.validate();
                // Right-to-left locales align the button to the right margin and hide it past the
                // right edge; otherwise it sits at the left margin and hides at minus its width.
                myLiveButtonController.setVisibleX(isRtls ? (int) (getWidth() - liveButton.getWidth() - stageHMargin) : (int) liveButtonX);
                myLiveButtonController.setInvisibleX(isRtls ? (int) (getWidth()) : -(int) liveButton.getWidth());

                // Example, left to right with density 2 (margin 8): the inspector is closed with
                // its bottom at 400, and the time indicator sits at 308 with height 60, so top is
                // 368 and the base is 376. A 50-high button then pushes contentHeight to 376 + 50
                // + 8 = 434.
                liveButtonY = liveButtonBaseY + (isRtls ? 30 * density : 0);

                liveButton.validate();
                liveButton.setY((int) liveButtonY);

                top = (int) (liveButtonY + liveButton.getHeight() + hudMargins);
                if (top > contentHeight) { // also take into account live button
                    contentHeight = top;
                }

                RsControl infoPanelControl = myInfoPanelController.view;
                // The info panel is attached the first time it is seen and centred one margin
                // below contentHeight. y then tracks the lowest placed control, for use by the
                // debug panel and the alarm prompt.
                if(infoPanelControl != null) {
                    // add if needed
                    if(infoPanelControl.parent == null) {
                        getTopHud().addChild(infoPanelControl);
                    }
                    if (infoPanelControl.isVisible()) {
                        infoPanelControl.validate();
                        infoPanelControl.setX((int) (viewWidth / 2 - infoPanelControl.getWidth() / 2));
                        infoPanelControl.setY((int) (contentHeight + hudMargins));
                        y = infoPanelControl.getY();
                        y += infoPanelControl.getHeight();
                        if (y > contentHeight) {
                            contentHeight = y;
                        }
                    } else {
                        y = contentHeight;
                    }
                } else {
                    y = contentHeight;
                }
                 
                RsControl debugPanel = myDebugPanelController.getView();
                // The debug panel is placed at y, but its height never enters contentHeight, so
                // the HUD size below leaves it out.
                if (debugPanel != null && debugPanel.isVisible()) {
                    debugPanel.setX(0);
                    debugPanel.setY(y);
                    y += debugPanel.getHeight() + hudMargins;
                }

                getHud().setSize(viewWidth, contentHeight);

            }

            boolean isCopyrightVisible = this.stage.isPortraitOrientation()
                    && !OptionsGeneral.isImmersiveModeEnabled()
                    && !OptionsDebug.isCopyrightBarHidden()
                    && !D.SCREEN_SHOOTING
                    && !D.VIDEO_CAPTURE;
            RsControl copyrightBar = myCopyrightBar;
            // The bar is created once, by the first layout that needs it, at child index 0 so it
            // draws behind the other children. Its 44 * density height is set only here.
            if (isCopyrightVisible && copyrightBar == null) {
                myCopyrightBar = new CopyrightBar(model.getLocation());
                copyrightBar = myCopyrightBar;
                float barHeight = 44 * density;
                copyrightBar.setHeight(barHeight);
                addChildAt(copyrightBar, 0);

            }
            if (copyrightBar != null) {
                copyrightBar.setVisible(isCopyrightVisible);
            }

            // Stays 0 when the bar is hidden, so the prompt, event box and stage then reach the
            // bottom edge.
            float copyrightBarHeight = 0;

            if (isCopyrightVisible) {
                copyrightBar.setWidth(viewWidth);
                copyrightBar.validate();
                copyrightBar.setX(0);
                copyrightBar.setY((float) Math.floor(viewHeight - copyrightBar.getHeight()));
                copyrightBarHeight += copyrightBar.getHeight();
            }

            RsControl promptView = myAlarmPromptController.getView();

            if (promptView != null) {
                if (promptView.isVisible()) {
                    if (promptView.parent == null) {
                        getHud().addChild(promptView);
                    }
                    if (promptView.isVisible()) {
                        promptView.validate();
                        float promptX = (int) (viewWidth / 2 - promptView.getWidth() / 2);
                        float promptY = (viewHeight - copyrightBarHeight - y - promptView.getHeight()) * 1 / 4 + y;
                        if (promptY <= y + hudMargins) {
                            promptY = y + hudMargins;
                        }
                        promptView.setX(promptX);
                        promptView.setY((int) promptY);
                        float promptBottom = promptView.getY() + promptView.getHeight();
                    }
                } else if (promptView.parent != null) {
                    // A hidden prompt is detached from its parent.
                    promptView.parent.removeChild(promptView);
                }
            }

            EventBox eventBox = myEventBox;

            if (eventBox == null) {
                eventBox = new EventBox(this.stage, YoLibrary.getThreadInstance().uiAtlas, model.getMomentModel());
                myEventBox = eventBox;
                addChild(eventBox);
            }
            if (eventBox != null) {
                eventBox.setVisible(true);
            }


            eventBox.validate();
            eventBox.setX(0);
            eventBox.setY(viewHeight - copyrightBarHeight - eventBox.getHeight());

            YoStage yoStage = view.screen.yostage;
            SkyModel sky = yoStage.getStageModel().getSkyModel();
            // In portrait, the sky's top is 280 * density divided by the sky's scale; in landscape
            // it is 0.
            float skyTopY = this.stage.isPortraitOrientation() ? 280 * density / sky.getScale() : 0;
            sky.setTopY(skyTopY);

            // The disclosure Y is a fixed 546 * density and does not depend on the HUD layout
            // above.
            int olmBottom = (int) (546 * density);

            this.yostage.setHudDisclosureY(olmBottom);


            int yostageHeight = (int) (stage.getHeight() - copyrightBarHeight);

            yoStage.setBounds(0, 0, getWidth(), yostageHeight);

        } else {

            D.severe("AppPhoneScreenController.afterPreload(), stage.width=" + viewWidth + ", stage.height=" + viewHeight);
        }
    }
    
    private EventListener onOptionsChange = new EventListener() {
        
        @Override
        public void onEvent(Event e) {
            // invalidate() is queued on the screen's thread controller instead of running inside
            // the event, so the next layout rereads OptionsUi values such as the full HUD and
            // component visibility.
            getThreadController().queueEvent(new Runnable() {
                
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    };

    @Override
    public HeaderController getHeaderController() {
        return myHeaderController;
    }
}
