/*
 * Draws an animated water surface over a photo landscape as one alpha-blended quad, using a water
 * shader. doGlInit reads the landscape's water manifest into uniform arrays and loads a ripple
 * normal texture and 64 wave animation frames. Each doRender advances time phases and wind offsets
 * from the wall clock, uploads all uniforms, and draws over the mask's bounding box. Once on a
 * stage, the layer listens for sky changes, and reflectSky re-derives wind, fog, water tint and
 * sun uniforms. setWindSpeed writes into arrays that only exist after doGlInit, so reflectSky
 * applies its updates only once GL is initialized.
 */
package yo.lib.gl.effects.water.real;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import java.util.Locale;

import app.texture.BaseTexture;
import engine.gl.display.GlLayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import app.core.gl.util.GlQuad;
import app.core.gl.util.GlShader;
import app.core.gl.util.GlTexture;
import app.core.gl.util.Rotation;
import app.core.gl.util.Vector2;
import app.core.gl.util.Vector4;
import app.core.model.weather.data.wind.Wind;

import engine.gl.color.ColorUtils;

import app.core.Logger;
import rs.lib.mp.Platform;
import rs.lib.mp.geom.Point;
import rs.lib.mp.geom.Rect;
import rs.lib.mp.event.DeltaEvent;

import yo.lib.gl.stage.landscape.WaterInfo;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

public final class WaterLayer extends GlLayer {
   private final PhotoLandscapeView photoLandscapeView;
   private final BaseTexture waterMaskTexture;
   private final BaseTexture landscapeDisplayTexture;
   /**
    * Layer size, 200x200 by default; doRender compares it with the viewport size to get uvRatio
    * and zoom.
    */
   private float width;
   private float height;
   /**
    * Wall-clock milliseconds at GL init; doRender measures elapsed seconds from here.
    */
   private long timeStart;
   /**
    * Elapsed seconds at the previous render; the difference to the current value is the frame's
    * dt.
    */
   private float lastTimeSec;
   private GlShader shader;
   private GlQuad quad;
   private GlTexture ripple;
   private GlTexture[] geoWaves;
   /**
    * Count of wave animation frames; frame indices in doRender wrap modulo this value.
    */
   private final int numGeoTextures = 64;
   /**
    * Uniform vectors sent as params..params4 and fog_params2; doGlInit fills them from the
    * manifest, and setWindSpeed later overwrites some entries.
    */
   private float[] params;
   private float[] params2;
   private float[] params3;
   private float[] params4;
   private float[] fogParams2;
   /**
    * Working copy of the manifest, replaced by a clone in doGlInit; wind and light change its
    * speeds and color, while getManifest() keeps the base values these are derived from.
    */
   private WaterManifest currentManifest = new WaterManifest();
   /**
    * Two animation phases kept in [0,1): x advances with the low-frequency water speed and also
    * picks the wave frame, and y advances with the short-wave water speed.
    */
   private Vector2 time;
   private Vector2 uvRatio;
   /**
    * xy accumulate short-wave drift, wrapped to [-27, 27]; zw accumulate low-frequency drift,
    * wrapped to [-1, 1].
    */
   private Vector4 windOffset;
   private Vector2 windDir;
   /**
    * Fog color as 0..1 RGB in xyz, with fog strength from setFog in w.
    */
   private float[] fogParams;
   /**
    * Sun x, sun y in bottom-origin viewport pixels, sun radius, and a 1/0 shining flag.
    */
   private float[] sunParams;
   private float[] sunColor;
   private Rotation rotation;
   /**
    * Scratch point that receives the sun position on each sky change.
    */
   private final Point tempPoint = new Point();

   /**
    * Sets up only CPU-side state; the shader and textures are created later in doGlInit.
    */
   public WaterLayer(PhotoLandscapeView photoLandscapeView, BaseTexture waterMaskTexture, BaseTexture landscapeDisplayTexture) {
      super();
      this.photoLandscapeView = photoLandscapeView;
      this.waterMaskTexture = waterMaskTexture;
      this.landscapeDisplayTexture = landscapeDisplayTexture;
      this.geoWaves = new GlTexture[this.numGeoTextures];
      this.fogParams = new float[]{1.0F, 1.0F, 1.0F, 0.0F};
      this.sunParams = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
      this.sunColor = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
      this.rotation = new Rotation();
      this.time = new Vector2();
      this.uvRatio = new Vector2();
      this.windOffset = new Vector4();
      this.windDir = new Vector2(1.0F, 0.0F);
      this.setSize(200.0F, 200.0F);
   }

   /**
    * The event content is not used; any sky change recomputes everything from the current models.
    */
   private final void onSkyChange(DeltaEvent e) {
      this.reflectSky();
   }

   /**
    * The sun counts as shining only when the sky model reports it as observed and the photo lets a
    * nonzero amount of light through at the sun's disc. Wind, air and shining state are always
    * logged, but uniforms change only after GL init.
    */
   private final void reflectSky() {
      double sun_altitude = this.getStageModel().getAstro().getSunMoonState().sunPosition.altitude;
      boolean isCloudy = this.getSkyModel().isCoveredWithClouds();
      boolean sunAboveHorizon = false;
      if (sun_altitude > (double)0) {
         sunAboveHorizon = true;
      } else if (sun_altitude == (double)0) {
         sunAboveHorizon = false;
      } else {
         sunAboveHorizon = false;
      }

      this.getSkyModel().getSunPointInsideStage(this.tempPoint);
      float sun_diameter = this.getSkyModel().getSunDiameter();
      boolean sunVisible = this.getSkyModel().isSunObserved();
      // Shine-through is sampled at the sun's stage point, using half the sun diameter as the
      // radius.
      float shineThroughLevel = this.photoLandscapeView.getSunShineThroughLevel(this.tempPoint.x, this.tempPoint.y, sun_diameter / 2.0F);
      boolean isShining = false;
      if (sunVisible && shineThroughLevel != 0.0F) {
         isShining = true;
      } else {
         isShining = false;
      }

      Wind wind = this.getStageModel().getWeather().wind;
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      sb.append("    airColor=");
      sb.append(ColorUtils.toHexString(this.getStageModel().air.color));
      sb.append("\n");
      sb.append("    visibilityM=");
      sb.append(this.getStageModel().air.getVisibilityM());
      sb.append("\n");
      sb.append("    windSpeed=");
      sb.append(wind.speed);
      sb.append("\n");
      sb.append("    windDirection=");
      sb.append(wind.direction);
      sb.append("\n");
      sb.append("    isShining=");
      sb.append(isShining);
      sb.append("\n");
      sb.append("    ");
      Logger.log(sb.toString());
      if (this.isGlInitialized()) {
         float speed = wind.speed.getValue();
         // A NaN or infinite wind reading keeps the previous wind setting instead of spreading
         // into the uniforms.
         if (!Float.isInfinite(speed) && !Float.isNaN(speed)) {
            this.setWindSpeed(wind.speed.getValue());
         }

         float direction = wind.direction.getValue();
         if (!Float.isInfinite(direction) && !Float.isNaN(direction)) {
            this.setWindDirection(wind.direction.getValue());
         }

         // Fog alpha 5 matches the default that doGlInit uses.
         this.setFog(this.getStageModel().air.getVisibilityM(), 5.0F);
         this.setFogColor(this.getStageModel().air.color);
         // Tint the water color by the ambient light
         int air_color = this.getStageModel().light.getAmbientLightColor();
         // Each channel starts from the base manifest color, so repeated sky changes do not
         // compound. For example, a base red of 0.4 under ambient red 128 gives 0.4*128/255 ≈ 0.2.
         this.currentManifest.getColor()[0] = this.getManifest().getColor()[0] * Color.red(air_color) / 255.0F;
         this.currentManifest.getColor()[1] = this.getManifest().getColor()[1] * Color.green(air_color) / 255.0F;
         this.currentManifest.getColor()[2] = this.getManifest().getColor()[2] * Color.blue(air_color) / 255.0F;
         this.sunParams[0] = this.tempPoint.x;
         // Flips y to a bottom-origin coordinate. For example, with viewport height 1080 and sun y
         // 100, the value is 1080-100-1 = 979.
         this.sunParams[1] = this.getRenderer().getViewportHeight() - this.tempPoint.y - 1;
         this.sunParams[2] = sun_diameter / 2.0F;
         this.sunParams[3] = isShining ? 1.0F : 0.0F;
         // Sun color scaled to 0..1; the alpha entry stays 1.
         this.sunColor[0] = Color.red(this.getSkyModel().getSunColor()) / 255.0F;
         this.sunColor[1] = Color.green(this.getSkyModel().getSunColor()) / 255.0F;
         this.sunColor[2] = Color.blue(this.getSkyModel().getSunColor()) / 255.0F;
         Logger.log(String.valueOf(shineThroughLevel));
      }
   }

   @Override
   public void doGlInit() {
      // The photo texture must exist because its height drives the manifest's projection.
      BaseTexture photoTexture = this.photoLandscapeView.getPhotoLand().getPhotoTexture();
      if (photoTexture == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         this.photoLandscapeView.getInfo().getManifest().getDepthInfo();
         this.getManifest().computeProjection(photoTexture.getHeight());
         // The clone is taken after computeProjection, so the working copy starts from the
         // projected manifest.
         this.currentManifest = this.getManifest().clone();
         // Slot layout for the shader. Later, setWindSpeed replaces params2[1..3], params3[0..2]
         // and params4[0].
         this.params = new float[]{this.getManifest().getCamY(), this.getManifest().getAngleX(), this.getManifest().getAngleZ(), this.getManifest().getBiasY()};
         this.params2 = new float[]{this.getManifest().getDirZ(), this.getManifest().getFresnelF0(), this.getManifest().getWaveHeight(), this.getManifest().getOpacity()};
         this.params3 = new float[]{this.getManifest().getLengthyReflections(), this.getManifest().getSmoothReflections(), 0.0F, this.getManifest().getLfWaveFrequency()};
         this.params4 = new float[]{this.getManifest().getLfWaveChoppy(), 0.0F, 0.0F, 0.0F};
         this.fogParams2 = new float[]{this.getManifest().getUnitsToMeters(), 0.0F, 0.0F, 0.0F};
         this.windOffset = new Vector4(0.0F, 0.0F, 0.0F, 0.0F);
         this.time = new Vector2(0.0F, 0.0F);
         // Defaults of wind 1 and visibility 50000 apply until reflectSky runs with GL ready.
         this.setWindSpeed(1.0F);
         this.setFog(50000.0F, 5.0F);
         this.shader = new GlShader(Platform.Companion.getContext(), "shaders/water.glsl");
         this.quad = new GlQuad();
         this.ripple = new GlTexture(Platform.Companion.getContext(), this.getManifest().getNormals(), true, true, false);
         int count = this.numGeoTextures;

         // Animation frames of the geometric waves
         for(int i = 0; i < count; ++i) {
            Context context = Platform.Companion.getContext();
            // Locale.US keeps the digits ASCII on any device, giving paths anim0.png through
            // anim63.png.
            String geoPath = String.format(Locale.US, "textures/anim/anim%d.png", i);
            this.geoWaves[i] = new GlTexture(context, geoPath, false, false, false);
         }

         // The clock starts here, so the first render's dt is measured from GL init.
         this.timeStart = System.currentTimeMillis();
         this.lastTimeSec = 0.0F;
      }
   }

   @Override
   public void doRender(float[] mvMatrix) {
      float t = (System.currentTimeMillis() - this.timeStart) / 1000.0F;
      float dt = t - this.lastTimeSec;
      this.lastTimeSec = t;
      // x is layer width over viewport width, and y is the layer's aspect relative to the
      // viewport's. A 200x200 layer in a 1000x500 viewport gives x=0.2 and y=1000*200/(500*200)=2.
      this.uvRatio.getValues()[0] = this.width / this.getRenderer().getViewportWidth();
      this.uvRatio.getValues()[1] = this.getRenderer().getViewportWidth() * this.height / (this.getRenderer().getViewportHeight() * this.width);
      this.rotation.setAngles(this.getManifest().getAngleZ(), this.getManifest().getAngleX(), 0.0F);
      // Phases advance by speed*dt and then drop their integer part, so 1.3 becomes 0.3 and -0.2
      // becomes 0.8.
      this.time.getValues()[0] += this.currentManifest.getWaterSpeedLf() * dt;
      this.time.getValues()[1] += this.currentManifest.getWaterSpeed() * dt;
      this.time.getValues()[0] -= (float)Math.floor(this.time.getValues()[0]);
      this.time.getValues()[1] -= (float)Math.floor(this.time.getValues()[1]);
      // Each frame adds its short-wave displacement (windSpeed * dt) to xy and the low-frequency
      // one (lfWindSpeed * dt) to zw.
      this.windOffset.add(this.windDir.rotate(0.0F).scale(this.currentManifest.getWindSpeed() * dt), this.windDir.rotate(0.0F).scale(dt * this.currentManifest.getLfWindSpeed()));

      // Keep the wind offsets within their wrapping ranges
      while(this.windOffset.getValues()[0] > 27.0F) {
         this.windOffset.getValues()[0] -= 27.0F;
      }

      // Whole periods are added or subtracted until the value is back in range. For example, 30
      // becomes 3 and -28.5 becomes -1.5, while values already in [-27, 27] stay unchanged.
      while(this.windOffset.getValues()[0] < -27.0F) {
         this.windOffset.getValues()[0] += 27.0F;
      }

      while(this.windOffset.getValues()[1] > 27.0F) {
         this.windOffset.getValues()[1] -= 27.0F;
      }

      while(this.windOffset.getValues()[1] < -27.0F) {
         this.windOffset.getValues()[1] += 27.0F;
      }

      // The low-frequency components wrap with period 1.
      while(this.windOffset.getValues()[2] > 1.0F) {
         this.windOffset.getValues()[2] -= 1.0F;
      }

      while(this.windOffset.getValues()[2] < -1.0F) {
         this.windOffset.getValues()[2] += 1.0F;
      }

      while(this.windOffset.getValues()[3] > 1.0F) {
         this.windOffset.getValues()[3] -= 1.0F;
      }

      while(this.windOffset.getValues()[3] < -1.0F) {
         this.windOffset.getValues()[3] += 1.0F;
      }

      // One full cycle of time.x covers 128 frames, which is two passes through the 64 textures.
      // With time.x=0.26, texFrame is 33.28, so frames 33 and 34 are used with blend 0.28. With
      // time.x=0.99, the frames are 62 and 63, since 126 % 64 = 62.
      float texFrame = this.time.getX() * 128.0F;
      int frame = (int)Math.floor(texFrame);
      int currentFrame = frame % this.numGeoTextures;
      int nextFrame = (currentFrame + 1) % this.numGeoTextures;
      float texDt = texFrame - (float)Math.floor(texFrame);
      // Zoom comes from the horizontal scale in mvMatrix[0] and the layer width; for width 200 and
      // scale 0.005, zoom = 1/(100*0.005) = 2. tx and ty come from the matrix translation entries
      // 12 and 13.
      float zoom = 1.0F / (this.width * 0.5F * mvMatrix[0]);
      float tx = ((-mvMatrix[12] - 1.0F) / (2.0F / zoom - 2.0F) * 2.0F - 1.0F) * (1.0F - zoom) * 0.5F;
      float ty = mvMatrix[13] * 0.5F + 0.5F - this.uvRatio.getValues()[1] / zoom;
      // The program must be active before any uniform is set.
      this.shader.use();
      this.shader.setUniformMatrix4("uMVMatrix", mvMatrix, 1);
      this.shader.setUniformVector2("resolution", new float[]{this.getRenderer().getViewportWidth(), this.getRenderer().getViewportHeight()}, 1);
      this.shader.setUniformVector3("touch", new float[]{tx, -zoom * ty, zoom}, 1);
      this.shader.setUniformVector2("uv_ratio", this.uvRatio.getValues(), 1);
      this.shader.setUniformArray("params", this.params, 1);
      this.shader.setUniformArray("params2", this.params2, 1);
      this.shader.setUniformArray("params3", this.params3, 1);
      this.shader.setUniformArray("params4", this.params4, 1);
      this.shader.setUniformArray("color", this.currentManifest.getColor(), 1);
      this.shader.setUniformMatrix("rotation", this.rotation.getMatrix(), 1);
      this.shader.setUniformArray("offset", this.windOffset.getValues(), 1);
      this.shader.setUniformArray("fog_params", this.fogParams, 1);
      this.shader.setUniformArray("fog_params2", this.fogParams2, 1);
      this.shader.setUniformArray("sun_params", this.sunParams, 1);
      this.shader.setUniformArray("sun_color", this.sunColor, 1);
      this.shader.setUniformVector2("time", this.time.getValues(), 1);
      this.shader.setUniformFloat("geo_frame_time", texDt);
      this.landscapeDisplayTexture.setMipMapGenerated(false);
      this.bindBaseTexture(this.landscapeDisplayTexture, 2, 0);
      this.bindBaseTexture(this.waterMaskTexture, 1, 1);
      // The ripple texture and the two wave frames go to units 2, 3 and 4, and the shader's
      // samplers must use the same units. A null frame slot is simply left unbound.
      this.ripple.bind(2);
      GlTexture currentWave = this.geoWaves[currentFrame];
      if (currentWave != null) {
         currentWave.bind(3);
      }

      GlTexture nextWave = this.geoWaves[nextFrame];
      if (nextWave != null) {
         nextWave.bind(4);
      }

      // The texture-space frame spans the full width and uvRatio.y/zoom in height. The mask AABB
      // is mapped into it with y flipped (1-bottom, 1-top) and shifted by ty.
      Vector4 uvRect = new Vector4(0.0F, 0.0F, 1.0F, this.uvRatio.getValues()[1] / zoom);
      Vector4 maskRect = new Vector4(uvRect.get(0) + (uvRect.get(2) - uvRect.get(0)) * this.getManifest().getMaskAabb().getLeft(), uvRect.get(1) + (uvRect.get(3) - uvRect.get(1)) * (1.0F - this.getManifest().getMaskAabb().getBottom()) + ty, uvRect.get(0) + (uvRect.get(2) - uvRect.get(0)) * this.getManifest().getMaskAabb().getRight(), uvRect.get(1) + (uvRect.get(3) - uvRect.get(1)) * (1.0F - this.getManifest().getMaskAabb().getTop()) + ty);
      // maskRect2, which is maskRect scaled by 2 and offset by 1, supplies the quad's position
      // rectangle; maskRect supplies its texture rectangle. Both become Rect objects built from
      // their corners as x, y, width and height.
      Vector4 maskRect2 = maskRect.scale(2.0F).offset(1.0F);
      // Source-alpha blending lets the water's output alpha mix it with the landscape already
      // drawn.
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      this.quad.draw(new Rect(maskRect2.get(0), maskRect2.get(1), maskRect2.get(2) - maskRect2.get(0), maskRect2.get(3) - maskRect2.get(1)), new Rect(maskRect.get(0), maskRect.get(1), maskRect.get(2) - maskRect.get(0), maskRect.get(3) - maskRect.get(1)));
   }

   @Override
   protected void doStageAdded() {
      // A new reference is created here, and another at removal; the two compare equal, so removal
      // finds this listener. The first reflectSky call applies the current sky at once.
      this.getSkyModel().onChange.add(new OnSkyChangeReference(this));
      this.reflectSky();
   }

   @Override
   protected void doStageRemoved() {
      this.getSkyModel().onChange.remove(new OnSkyChangeReference(this));
      // GL objects are released only if doGlInit ran, because before that they do not exist.
      if (this.isGlInitialized()) {
         this.shader.release();
         this.ripple.release();
         int count = this.numGeoTextures;

         for(int i = 0; i < count; ++i) {
            GlTexture wave = this.geoWaves[i];
            if (wave != null) {
               wave.release();
            }
         }
      }

   }

   /**
    * Throws when the landscape has no water info. These base values are what every derived setting
    * is computed from.
    */
   public final WaterManifest getManifest() {
      WaterInfo water = this.photoLandscapeView.getInfo().getWater();
      if (water == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return water.getManifest();
      }
   }

   public final PhotoLandscapeView getPhotoLandscapeView() {
      return this.photoLandscapeView;
   }

   public final SkyModel getSkyModel() {
      return this.photoLandscapeView.getSkyModel();
   }

   public final YoStageModel getStageModel() {
      return this.getSkyModel().stageModel;
   }

   public final Vector2 getTime() {
      return this.time;
   }

   public final long getTimeStart() {
      return this.timeStart;
   }

   public final Vector2 getWindDir() {
      return this.windDir;
   }

   public final Vector4 getWindOffset() {
      return this.windOffset;
   }

   /**
    * Stores in fogParams[3] the larger of the mist factors for the given visibility and for 7000,
    * times alpha.
    */
   public final void setFog(float visibility, float alpha) {
      float mistVisibility = AirModel.computeMistK(7000.0F);
      float value = AirModel.computeMistK(visibility);
      this.fogParams[3] = Math.max(mistVisibility, value) * alpha;
   }

   /**
    * Converts the color to 0..1 RGB and leaves the fog strength in w untouched.
    */
   public final void setFogColor(int color) {
      this.fogParams[0] = (float)Color.red(color) / 255.0F;
      this.fogParams[1] = (float)Color.green(color) / 255.0F;
      this.fogParams[2] = (float)Color.blue(color) / 255.0F;
   }

   /**
    * The new size takes effect at the next render, through uvRatio and zoom.
    */
   public final void setSize(float width, float height) {
      if (this.width != width || this.height != height) {
         this.width = width;
         this.height = height;
      }

   }

   public final void setTime(Vector2 time) {
      this.time = time;
   }

   public final void setTimeStart(long timeStart) {
      this.timeStart = timeStart;
   }

   public final void setWindDir(Vector2 windDir) {
      this.windDir = windDir;
   }

   /**
    * Starts from (0,-1) rotated by the value, adds ±0.5 to x away from zero (+0.5 when x is
    * exactly 0), then normalizes. For example, a rotated (0.6,-0.8) becomes (1.1,-0.8) and then
    * about (0.809,-0.588).
    */
   public final void setWindDirection(float value) {
      this.windDir = (new Vector2(0.0F, -1.0F)).rotate(value);
      Vector2 direction = this.windDir;
      float sideShift;
      if (direction.getX() < 0.0F) {
         sideShift = -0.5F;
      } else {
         sideShift = 0.5F;
      }

      direction.add(new Vector2(sideShift, 0.0F));
      this.windDir.normalize();
   }

   public final void setWindOffset(Vector4 windOffset) {
      this.windOffset = windOffset;
   }

   /**
    * water_factor is speed / (8^1.5*0.836 ≈ 18.92), capped at 1, so speed 9.46 gives 0.5.
    * windForce is 0.6125*v²/80 with the sign kept, so v=8 gives 0.49. Every output is derived from
    * base manifest values, so repeated calls replace rather than compound. Wave height scales by
    * sqrt(factor)*1.5, and opacity and Fresnel are capped at 1. params2, params3 and params4 must
    * already exist.
    */
   public final void setWindSpeed(float value) {
      float water_factor = Math.min(value / ((float)Math.pow(8.0F, 1.5F) * 0.836F), 1.0F);
      float sign = Math.signum(value);
      float windForce = 0.6125F * value * value * 1.0F / 80.0F * sign;
      this.currentManifest.setWindSpeed(this.getManifest().getWindSpeed() * windForce * 0.25F);
      this.currentManifest.setLfWindSpeed(windForce * this.getManifest().getLfWaveFrequency() * this.getManifest().getWindSpeed() * this.getManifest().getLfWindSpeed());
      this.params3[2] = this.getManifest().getLfWaveHeight() * water_factor;
      this.params4[0] = this.getManifest().getLfWaveChoppy() * (float)Math.sqrt(water_factor);
      float wave_height_k = (float)Math.sqrt(water_factor) * 1.5F;
      this.params2[2] = this.getManifest().getWaveHeight() * wave_height_k;
      this.params3[0] = this.getManifest().getLengthyReflections() - 0.15F * water_factor;
      this.currentManifest.setWaterSpeed(this.getManifest().getWaterSpeed() * (0.2F * water_factor + 1.0F));
      this.params3[1] = this.getManifest().getSmoothReflections() * ((float)Math.pow(water_factor, 0.333F) * this.getManifest().getSmoothReflectionsMax() + 1.0F);
      this.params2[3] = Math.min(this.getManifest().getOpacity() * (0.3F * water_factor + 0.9F), 1.0F);
      this.params2[1] = Math.min(this.getManifest().getFresnelF0() + water_factor * 0.1F, 1.0F);
   }

   /**
    * Bound reference to {@code onSkyChange}; equal instances allow removing the listener that was added.
    * Function1 stays raw, as FunctionReferenceImpl inherits Function raw and javac refuses both forms.
    */
   @SuppressWarnings("rawtypes")
   private static final class OnSkyChangeReference extends FunctionReferenceImpl implements Function1 {
      /**
       * The name and JVM signature passed here must match onSkyChange, including its DeltaEvent
       * parameter.
       */
      OnSkyChangeReference(WaterLayer layer) {
         super(1, layer, WaterLayer.class, "onSkyChange", "onSkyChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
      }

      @Override
      public Unit invoke(Object e) {
         ((WaterLayer)this.receiver).onSkyChange((DeltaEvent)e);
         // Returns Unit to meet the Function1 contract for a void handler.
         return Unit.INSTANCE;
      }
   }
}
