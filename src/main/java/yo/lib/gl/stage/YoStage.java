/*
 * The stage's content root: it holds the stage model and adds the landscape as a child when it is
 * built.
 */
package yo.lib.gl.stage;

import rs.lib.mp.display.Container;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.model.YoStageModel;

public final class YoStage extends Container {
	public final YoStageModel stageModel;
	public final Landscape landscape;

	public YoStage(YoStageModel stageModel, Landscape landscape) {
		this.stageModel = stageModel;
		this.landscape = landscape;
		addChild(landscape);
	}
}
