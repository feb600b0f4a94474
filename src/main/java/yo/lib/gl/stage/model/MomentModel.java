package yo.lib.gl.stage.model;

import java.util.TimeZone;

/**
 * The moment the stage shows: live, following the clock, or a time the user chose.
 */
public final class MomentModel {
	public final MomentController momentController;

	MomentModel(YoStageModel stageModel) {
		momentController = new MomentController(stageModel);
	}

	public static final class MomentController {
		private final YoStageModel stageModel;
		private final Moment moment = new Moment();

		MomentController(YoStageModel stageModel) {
			this.stageModel = stageModel;
		}

		public final Moment getMoment() {
			return moment;
		}

		public final void setInstantLocalTimeMs(long localTimeMs) {
			moment.localTimeMs = localTimeMs;
			moment.isLive = false;
			stageModel.apply();
		}

		public final void goLive() {
			moment.isLive = true;
			stageModel.apply();
		}
	}

	public static final class Moment {
		private long localTimeMs;
		private boolean isLive = true;

		/**
		 * Local time in milliseconds; a live moment reads the clock.
		 */
		public final long getLocalTimeMs() {
			if (isLive) {
				long now = System.currentTimeMillis();
				return now + TimeZone.getDefault().getOffset(now);
			}
			return localTimeMs;
		}
	}
}
