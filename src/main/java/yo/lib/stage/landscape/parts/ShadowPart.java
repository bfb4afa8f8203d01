/*
 * Colors a shadow layer with the stage model's color transform at its distance and fades it with
 * the ambient light. It recomputes on attach and on light changes, and its display object is made
 * non-interactive.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.color.ColorModelConverter;
import rs.lib.color.HslColor;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.MathUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class ShadowPart extends LandscapePart {
    private HslColor myTempHsl = new HslColor();


    public ShadowPart(String name, float distance) {
        super(name);
        this.myDistance = distance;
    }

    @Override
    protected void doAttach () {
        update();
        ((DisplayObjectContainer)getDob()).setInteractive(false);
    }

    @Override
    protected void doDetach () {
    }

    @Override
    protected void doStageModelChange (YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            update();
        }
    }

    private void update() {
        YoStageModel m = stageModel;

        m.findColorTransform(getDob().requestColorTransform(), myDistance);
        getDob().applyColorTransform();

        ColorModelConverter.colorToHsl(m.light.getAmbientLightColor(), myTempHsl);
        // Alpha is 0.72 times the ambient lightness mapped through MathUtil.linearReflection with
        // 0.7, 0.4, 1 and 0, so among the inputs read here only that lightness changes the alpha.
        float alpha = 0.72f * MathUtil.linearReflection(myTempHsl.getL(), 0.7f, 0.4f, 1, 0);
        getDob().setAlpha(alpha);
    }

}
