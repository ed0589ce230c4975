/*
 * Asks the interface's viewer for a scene of its own, and a PortraitCameraManager aims that
 * scene's camera. setModel places the instance in that scene, reapplies the stored team colour and
 * alpha, and sets a fallback camera target and distance from the model's bounds before handing the
 * model to the manager. Each render projects the frame's rectangle to screen pixels, shrinks the
 * scene's viewport to that area, updates the camera and shows the instance. release must be called
 * to take the scene out of the viewer.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.Set;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.Bounds;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.PortraitCameraManager;

/**
 * A frame that shows a model as a portrait (the FDF type PORTRAIT): in a scene of its own over the
 * frame's part of the screen, aimed by a {@link PortraitCameraManager}: through the model's first
 * camera, or from before the model's front without one. The scene draws it while the frame was drawn on screen the frame before.
 */
public class SpriteFrame2 extends AbstractUIFrame {
	private final Scene scene;
	private final PortraitCameraManager cameraManager = new PortraitCameraManager();
	private MdxComplexInstance instance;
	private float modelAlpha = 1;
	private int teamColor;
	private Viewport viewport;
	private final Vector3 corner = new Vector3();

	/**
	 * @param uiScene the interface's scene, whose viewer holds the frame's scene; null for none
	 */
	public SpriteFrame2(final String name, final UIFrame parent, final Scene uiScene) {
		super(name, parent);
		// Without an interface scene, the frame has no scene, and setModel then never creates an
		// instance.
		this.scene = uiScene == null ? null : uiScene.viewer.addSimpleScene();
		if (this.scene != null) {
			// The viewport starts empty; internalRender gives it the frame's real screen area on
			// the first render.
			this.scene.camera.viewport(0, 0, 0, 0);
			this.cameraManager.setupCamera(this.scene);
		}
	}

	/** Shows the model, or no model for null. */
	public void setModel(final MdxModel model) {
		if (this.instance != null) {
			this.instance.detach();
			this.instance = null;
		}
		// Both a model and a scene are needed; otherwise the instance stays null.
		if ((model != null) && (this.scene != null)) {
			this.instance = (MdxComplexInstance) model.addInstance(0);
			this.instance.setScene(this.scene);
			// Team colour and alpha set before the model are carried over to the new instance.
			this.instance.setTeamColor(this.teamColor);
			this.instance.setVertexAlpha(this.modelAlpha);
			// Without a camera of its own, the model is seen from three times its radius before its front.
			final Bounds bounds = model.bounds;
			this.cameraManager.target.set(bounds.x, bounds.y, bounds.z);
			// A model of radius 50 is seen from 150 away. A radius below 1 is raised to 1, so the
			// distance is at least 3.
			this.cameraManager.distance = Math.max(1, bounds.r) * 3;
			this.cameraManager.horizontalAngle = MathUtils.HALF_PI;
			this.cameraManager.verticalAngle = MathUtils.HALF_PI;
		}
		// Called also when the instance is null, so the manager is handed the cleared state.
		this.cameraManager.setModelInstance(this.instance, model);
	}

	public MdxComplexInstance getInstance() {
		return this.instance;
	}

	public void setTeamColor(final int teamColor) {
		this.teamColor = teamColor;
		if (this.instance != null) {
			this.instance.setTeamColor(teamColor);
		}
	}

	public void setModelAlpha(final float modelAlpha) {
		this.modelAlpha = modelAlpha;
		if (this.instance != null) {
			this.instance.setVertexAlpha(modelAlpha);
		}
	}

	/** Plays the best sequence for the words; null, and no change, when the model has none. */
	public IndexedSequence setSequence(final PrimaryTag type, final Set<SecondaryTag> tags) {
		// The chosen sequence is returned, so a caller can tell whether anything matched.
		return this.instance == null ? null : SequenceUtils.randomSequence(this.instance, type, tags, true);
	}

	public void setSequenceLoopMode(final SequenceLoopMode loopMode) {
		if (this.instance != null) {
			this.instance.setSequenceLoopMode(loopMode);
		}
	}

	public void setSequenceEnded(final boolean ended) {
		if (this.instance != null) {
			this.instance.sequenceEnded = ended;
		}
	}

	/** Whether the sequence has played out; always so without a model. */
	public boolean isSequenceEnded() {
		return (this.instance == null) || this.instance.sequenceEnded;
	}

	/** Hides the model until the frame is drawn again. */
	public void hideModel() {
		if (this.instance != null) {
			this.instance.hide();
		}
	}

	/** Takes the frame's scene out of the viewer, with its model. */
	public void release() {
		// The model is detached before the scene is removed, so no instance is left in a scene
		// that the viewer no longer holds.
		setModel(null);
		if (this.scene != null) {
			this.scene.viewer.scenes.remove(this.scene);
		}
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// Stored for internalRender, which needs the viewport's camera and screen area.
		this.viewport = viewport;
		super.innerPositionBounds(gameUI, viewport);
	}

	/**
	 * Sets the scene over the frame's part of the screen, aims its camera and shows the model.
	 */
	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		if ((this.instance != null) && (this.viewport != null)) {
			final com.badlogic.gdx.graphics.Camera uiCamera = this.viewport.getCamera();
			final int x = this.viewport.getScreenX();
			final int y = this.viewport.getScreenY();
			final int width = this.viewport.getScreenWidth();
			final int height = this.viewport.getScreenHeight();
			// Projects the bottom left corner of the render bounds through the interface camera
			// into screen pixels inside the viewport's screen area. The top right corner is
			// projected next, into the same reused vector.
			uiCamera.project(this.corner.set(this.renderBounds.x, this.renderBounds.y, 0), x, y, width, height);
			final float left = this.corner.x;
			final float bottom = this.corner.y;
			uiCamera.project(this.corner.set(this.renderBounds.x + this.renderBounds.width,
					this.renderBounds.y + this.renderBounds.height, 0), x, y, width, height);
			// The width and height are the differences between the two projected corners. For
			// example, corners at pixels (100, 50) and (300, 250) give a 200 by 200 viewport at
			// (100, 50).
			this.scene.camera.viewport(left, bottom, this.corner.x - left, this.corner.y - bottom);
			this.cameraManager.updateCamera();
			this.instance.show();
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}
}
