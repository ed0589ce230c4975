/*
 * Registers JASS natives for camera control, camera setup objects and the cinematic filter, and
 * implements them on top of state inherited from CommonNatives. Most setter natives read their
 * arguments from the JASS value list into final locals. They then pass a lambda to
 * link.sendCamera, sometimes with a duration, and that lambda calls the camera manager or cine
 * filter of meleeUI. Getter natives read from link.view(), from the simulation's default bounds or
 * playable area, or from a field of this class. Camera setup natives work directly on
 * CustomCameraSetup handle objects, and the apply natives route them through appliedSetup before
 * sending. Nothing is callable from scripts until register() has run its three registration
 * groups.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CBlendMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CTexMapFlags;

import java.util.List;

/**
 * link, meleeUI, simulation, war3MapViewer, jassProgramVisitor and the nullable, realArg, intArg
 * and type helpers are not declared here, so they come from CommonNatives.
 */
final class CameraNatives extends CommonNatives {
   /** Duration sent with a target-controller camera command. */
   private static final float FOLLOW_SECONDS = 30f;
   /** Duration sent with camera commands that take no duration argument of their own. */
   private static final float UNTIMED_MOVE_SECONDS = 8f;

   /** Set by BlzSetCameraAllowsHotkeyTargetLock, read back by BlzGetCameraAllowsHotkeyTargetLock. */
   private boolean cameraAllowsHotkeyTargetLock = true;

   /**
    * The shared environment goes straight to the superclass, which provides every inherited member
    * this class uses.
    */
   public CameraNatives(final Jass2.CommonEnvironment env) {
      super(env);
   }

   /**
    * The setup to hand to the camera manager: while camera commands are queued, a copy of the given setup, so later
    * changes to the setup do not affect the queued command; otherwise the setup itself.
    */
   private CustomCameraSetup appliedSetup(final CustomCameraSetup mount) {
      // A null mount passes through unchanged, so the apply natives may send null on to the camera
      // manager. When link.isQueued() is false, the caller's own object is returned and no copy is
      // made.
      if ((mount == null) || !link.isQueued()) {
         return mount;
      }
      // The constructor takes the eight base values in the same positional order that
      // createCameraSetup uses: angle of attack, field of view, rotation, roll, distance, far Z,
      // near Z and height.
      final CustomCameraSetup s = new CustomCameraSetup(mount.getAoa(), mount.getFov(), mount.getRotation(),
            mount.getRoll(), mount.getDistance(), mount.getFarZ(), mount.getNearZ(),
            mount.getHeight());
      // The local pitch, yaw and roll are not constructor parameters, so they are copied through
      // setField one by one.
      s.setField(CCameraField.LOCAL_PITCH, mount.getLocalPitch());
      s.setField(CCameraField.LOCAL_YAW, mount.getLocalYaw());
      s.setField(CCameraField.LOCAL_ROLL, mount.getLocalRoll());
      // The destination, label and camera type are copied last so the copy matches the source in
      // every property this method reads.
      s.setDestPositionX(mount.getDestPositionX());
      s.setDestPositionY(mount.getDestPositionY());
      s.setLabel(mount.getLabel());
      s.setCameraType(mount.getCameraType());
      return s;
   }

   /** The bounds published by the view, or the map's default camera bounds when none are set. */
   private Rectangle cameraBounds() {
      // A fresh Rectangle is built on every call, so callers such as the max-bound getters cannot
      // change the view's stored bounds through it.
      final LocalUiLink.View view = link.view();
      // Bounds published by the view take priority over the map defaults.
      if (view.boundsSet()) {
         return new Rectangle(view.boundsX(), view.boundsY(), view.boundsWidth(), view.boundsHeight());
      }
      // The default array is read as {minX, minY, maxX, maxY} and turned into origin plus size.
      // For example, {-1000, -500, 3000, 2500} gives x=-1000, y=-500, width=4000, height=3000.
      final float[] b = simulation.getDefaultCameraBounds();
      return new Rectangle(b[0], b[1], b[2] - b[0], b[3] - b[1]);
   }

   /**
    * Computes a margin between the playable area and the default camera bounds. It reads the
    * default bounds array, not cameraBounds(), so bounds set through SetCameraBounds do not change
    * the result.
    */
   private JassValue getCameraMargin(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final int whichMargin = args.get(0).visit(IntegerJassValueVisitor.getInstance());
      final Rectangle playable = simulation.getPlayableMapArea();
      final float[] bounds = simulation.getDefaultCameraBounds();
      // 0 is the left margin, 1 the right, 2 the top and 3 the bottom. For example,
      // playable.x=-2048 with bounds[0]=-1792 gives a left margin of 256. With playable.x=-2048,
      // width=4096 and bounds[2]=1792, the right margin is 2048-1792=256.
      return switch (whichMargin) {
         case 0 -> RealJassValue.of(bounds[0] - playable.x);
         case 1 -> RealJassValue.of((playable.x + playable.width) - bounds[2]);
         case 2 -> RealJassValue.of((playable.y + playable.height) - bounds[3]);
         case 3 -> RealJassValue.of(bounds[1] - playable.y);
         // Any index outside 0..3 yields zero rather than an error.
         default -> RealJassValue.ZERO;
      };
   }

   /**
    * The min getters return the rectangle origin from cameraBounds(), which is either the view's
    * bounds or the map default.
    */
   private JassValue getCameraBoundMinX(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      return RealJassValue.of(cameraBounds().getX());
   }

   private JassValue getCameraBoundMinY(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      return RealJassValue.of(cameraBounds().getY());
   }

   /**
    * The max edge is origin plus size. For example, x=-1000 with width=4000 gives a max X of 3000.
    */
   private JassValue getCameraBoundMaxX(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final Rectangle bounds = cameraBounds();
      return RealJassValue.of(bounds.getX() + bounds.getWidth());
   }

   private JassValue getCameraBoundMaxY(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final Rectangle bounds = cameraBounds();
      return RealJassValue.of(bounds.getY() + bounds.getHeight());
   }

   /**
    * The eight reals are four corner points in the order x1, y1, x2, y2, x3, y3, x4, y4. Only
    * their axis-aligned bounding box is kept, so a rotated quadrilateral is widened to the box
    * around it.
    */
   private JassValue setCameraBoundsFromCorners(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final double x1 = args.get(0).visit(RealJassValueVisitor.getInstance());
      final double y1 = args.get(1).visit(RealJassValueVisitor.getInstance());
      final double x2 = args.get(2).visit(RealJassValueVisitor.getInstance());
      final double y2 = args.get(3).visit(RealJassValueVisitor.getInstance());
      final double x3 = args.get(4).visit(RealJassValueVisitor.getInstance());
      final double y3 = args.get(5).visit(RealJassValueVisitor.getInstance());
      final double x4 = args.get(6).visit(RealJassValueVisitor.getInstance());
      final double y4 = args.get(7).visit(RealJassValueVisitor.getInstance());
      // For example, the corners (0,0), (100,10), (50,200) and (-20,40) give minX=-20 and minY=0,
      // then width 100-(-20)=120 and height 200-0=200.
      final float minX = (float) Math.min(Math.min(x1, x2), Math.min(x3, x4));
      final float minY = (float) Math.min(Math.min(y1, y2), Math.min(y3, y4));
      final float width = (float) Math.max(Math.max(x1, x2), Math.max(x3, x4)) - minX;
      final float height = (float) Math.max(Math.max(y1, y2), Math.max(y3, y4)) - minY;
      // The rectangle is built before sending, so the lambda captures plain numbers rather than
      // the argument list.
      final Rectangle rect = new Rectangle(minX, minY, width, height);
      // No duration is given, so this uses the one-argument form of sendCamera.
      link.sendCamera(() -> setCameraBoundsRect(rect));
      return null;
   }

   /**
    * This is the lambda body for SetCameraBounds; it replaces the camera manager's bounds with the
    * given rectangle.
    */
   private void setCameraBoundsRect(final Rectangle rect) {
      meleeUI.getCameraManager().setCameraBounds(rect);
   }

   /**
    * Attaches the camera to a unit with an x/y offset and an orientation flag, and sends the
    * command with FOLLOW_SECONDS as its duration.
    */
   private JassValue setCameraTargetController(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CUnit whichUnit = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      // A null unit ends the native early, so the offset and orientation arguments are never read
      // and nothing is sent.
      if (whichUnit == null) {
         return null;
      }
      final float xOffset = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float yOffset = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      final boolean inheritOrientation = args.get(3).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      // The unit's render peer is looked up inside the lambda, so the lookup happens whenever
      // sendCamera runs the lambda, not when the native is called.
      link.sendCamera(() -> meleeUI.getCameraManager().setTargetController(
            war3MapViewer.getRenderPeer(whichUnit), xOffset, yOffset, inheritOrientation), FOLLOW_SECONDS);
      return null;
   }

   private void jumpCameraTo(final float x, final float y) {
      meleeUI.getCameraManager().jumpTo(x, y);
   }

   /**
    * Jumps the camera to a point; the command is sent without a duration.
    */
   private JassValue setCameraPosition(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      // The x and y values are captured as floats; the camera manager is only touched through
      // jumpCameraTo.
      link.sendCamera(() -> jumpCameraTo(x, y));
      return null;
   }

   private void panCameraToPosition(final float x, final float y) {
      meleeUI.getCameraManager().panTo(x, y);
   }

   /**
    * Pans the camera to a point using the camera manager's untimed panTo.
    */
   private JassValue panCameraTo(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      // The literal 8f has the same value as UNTIMED_MOVE_SECONDS, which the other untimed moves
      // use.
      link.sendCamera(() -> panCameraToPosition(x, y), 8f);
      return null;
   }

   private void quickPanCameraTo(final float x, final float y) {
      meleeUI.getCameraManager().setQuickPosition(x, y);
   }

   private JassValue setCameraQuickPosition(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      link.sendCamera(() -> quickPanCameraTo(x, y));
      return null;
   }

   private void panCameraToTimedPosition(final float x, final float y, final float duration) {
      meleeUI.getCameraManager().panToTimed(x, y, duration);
   }

   /**
    * The script-supplied duration drives the pan itself and is also the duration given to
    * sendCamera.
    */
   private JassValue panCameraToTimed(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float duration = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      // A duration of 0 is passed on unchanged; this method adds no clamping.
      link.sendCamera(() -> panCameraToTimedPosition(x, y, duration), duration);
      return null;
   }

   /**
    * The pan is untimed but the z offset is set as well; z offset is the second step, after panTo.
    */
   private void panCameraToWithZOffset(final float x, final float y, final float zOffset) {
      meleeUI.getCameraManager().panTo(x, y);
      meleeUI.getCameraManager().setTargetZOffset(zOffset);
   }

   /**
    * Takes x, y and a z offset, and sends them with UNTIMED_MOVE_SECONDS because the native has no
    * duration argument.
    */
   private JassValue panCameraToWithZ(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float zOffset = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      link.sendCamera(() -> panCameraToWithZOffset(x, y, zOffset), UNTIMED_MOVE_SECONDS);
      return null;
   }

   /**
    * Both the pan and the z offset change are given the same duration, so they run over the same
    * span.
    */
   private void panCameraToTimedWithZOffset(final float x, final float y, final float duration, final float zOffset) {
      meleeUI.getCameraManager().panToTimed(x, y, duration);
      meleeUI.getCameraManager().setTargetZOffset(zOffset, duration);
   }

   /**
    * The JASS argument order is x, y, zOffset, duration. The helper takes x, y, duration, zOffset,
    * so the lambda swaps the last two on purpose.
    */
   private JassValue panCameraToTimedWithZ(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float x = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float zOffset = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float duration = args.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
      // The duration sent with the command equals the pan duration, as in PanCameraToTimed.
      link.sendCamera(() -> panCameraToTimedWithZOffset(x, y, duration, zOffset), duration);
      return null;
   }

   /**
    * Reads a camera field from the view rather than from the camera manager. The stored value is
    * passed through war3MapViewer.replayedLocalValue before it is wrapped.
    */
   private JassValue getCameraField(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CCameraField whichField = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      // A null field handle reads as 0.0 instead of failing.
      if (whichField == null) {
         return RealJassValue.of(0.0);
      }
      return RealJassValue.of(war3MapViewer.replayedLocalValue(link.view().cameraField(whichField)));
   }

   private void setCameraFieldValues(final CCameraField whichField, final float value, final float duration) {
      meleeUI.getCameraManager().setField(whichField, value, duration);
   }

   /**
    * Sets a camera field to an absolute value over a duration; that duration is also sent with the
    * command.
    */
   private JassValue setCameraField(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CCameraField whichField = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final float value = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float duration = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      // The value and duration are read before the null check, but a null field sends nothing.
      if (whichField != null) {
         link.sendCamera(() -> setCameraFieldValues(whichField, value, duration), duration);
      }
      return null;
   }

   private void adjustCameraFieldValues(final CCameraField whichField, final float value, final float duration) {
      meleeUI.getCameraManager().adjustField(whichField, value, duration);
   }

   /**
    * Like SetCameraField, except that the second argument goes to adjustField as an offset instead
    * of to setField.
    */
   private JassValue adjustCameraField(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CCameraField whichField = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final float offset = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float duration = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      if (whichField != null) {
         link.sendCamera(() -> adjustCameraFieldValues(whichField, offset, duration), duration);
      }
      return null;
   }

   private void stopCameraPan() {
      meleeUI.getCameraManager().stopPan();
   }

   /**
    * Stops any camera pan in progress; the native takes no arguments and sends no duration.
    */
   private JassValue stopCamera(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      link.sendCamera(this::stopCameraPan);
      return null;
   }

   private void resetGameCameraView(final float duration) {
      meleeUI.getCameraManager().resetToGameCamera(duration);
   }

   /**
    * The single argument is used both as the reset duration and as the sendCamera duration.
    */
   private JassValue resetToGameCamera(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float duration = args.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
      link.sendCamera(() -> resetGameCameraView(duration), duration);
      return null;
   }

   private void setCameraFieldInputControl(final CCameraField whichField, final boolean useDefaultValue) {
      meleeUI.getCameraManager().setFieldControlledByInput(whichField, useDefaultValue);
   }

   /**
    * The boolean is forwarded as-is to setFieldControlledByInput; a null field sends nothing.
    */
   private JassValue setCameraFieldControlledByInput(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CCameraField whichField = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final boolean useDefaultValue = args.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      if (whichField != null) {
         link.sendCamera(() -> setCameraFieldInputControl(whichField, useDefaultValue));
      }
      return null;
   }

   /**
    * Reads from the view, not from the camera manager.
    */
   private JassValue getCameraFieldControlledByInput(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CCameraField whichField = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      // A null field reports true, so scripts see a missing field as input-controlled.
      return BooleanJassValue.of((whichField == null) || link.view().fieldControlledByInput(whichField));
   }

   private void applyCameraType(final int cameraType) {
      meleeUI.getCameraManager().setCameraType(cameraType);
   }

   /**
    * The camera type is a plain integer, sent without any range check.
    */
   private JassValue setCameraType(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final int cameraType = args.get(0).visit(IntegerJassValueVisitor.getInstance());
      link.sendCamera(() -> applyCameraType(cameraType));
      return null;
   }

   /**
    * Reads the type from the view, not from the camera manager.
    */
   private JassValue getCameraType(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      return IntegerJassValue.of(link.view().cameraType());
   }

   /**
    * This flag only lives in this object; no code in this class passes it to the camera manager or
    * the view.
    */
   private JassValue setCameraAllowsHotkeyTargetLock(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      cameraAllowsHotkeyTargetLock = args.get(0).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      return null;
   }

   /**
    * Returns true until a script calls the setter, because the field starts as true.
    */
   private JassValue getCameraAllowsHotkeyTargetLock(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      return BooleanJassValue.of(cameraAllowsHotkeyTargetLock);
   }

   /**
    * Static because it uses no instance state; the handle type is supplied by the registering
    * lambda. The script arguments are ignored.
    */
   private static JassValue createCameraSetup(final HandleJassType handleType, final List<JassValue> args,
         final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
      // Each call makes a new setup with fixed starting values, in constructor order: angle of
      // attack 304, field of view 70, rotation 90, roll 0, distance 1650, far Z 5000, near Z 100
      // and height 0.
      return new HandleJassValue(handleType,
            new CustomCameraSetup(304.0f, 70.0f, 90.0f, 0.0f, 1650.0f, 5000.0f, 100.0f, 0.0f));
   }

   /**
    * Accepts any CameraSetup, not only CustomCameraSetup, because it only needs getField.
    */
   private static JassValue getCameraSetupField(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final CCameraField whichField = nullable(args, 1, ObjectJassValueVisitor.getInstance());
      // A null setup or null field reads as 0.0.
      if ((setup == null) || (whichField == null)) {
         return RealJassValue.of(0.0);
      }
      return RealJassValue.of(setup.getField(whichField));
   }

   /**
    * Writes one field of a setup object directly; nothing is sent to the camera, so a change only
    * shows once the setup is applied.
    */
   private static JassValue setCameraSetupField(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final CCameraField whichField = nullable(args, 1, ObjectJassValueVisitor.getInstance());
      float value = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      // Negative values are clamped to 0 for the distance, the field of view and the clipping
      // planes; the angles and the z offset keep their sign. For example, -15 for distance stores
      // 0, while -15 for ROTATION stores -15. Nothing is stored when the setup or field is null.
      if ((value < 0.0f) && ((whichField == CCameraField.TARGET_DISTANCE) || (whichField == CCameraField.FARZ)
            || (whichField == CCameraField.FIELD_OF_VIEW) || (whichField == CCameraField.NEARZ))) {
         value = 0.0f;
      }
      if ((setup != null) && (whichField != null)) {
         setup.setField(whichField, value);
      }
      return null;
   }

   /**
    * A null label is stored as an empty string, so getCameraSetupLabel never has to handle null
    * from its own setter.
    */
   private static JassValue setCameraSetupLabel(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final String label = args.get(1).visit(StringJassValueVisitor.getInstance());
      if (setup != null) {
         setup.setLabel(label == null ? "" : label);
      }
      return null;
   }

   /**
    * A null setup reads as an empty label.
    */
   private static JassValue getCameraSetupLabel(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      return new StringJassValue(setup == null ? "" : setup.getLabel());
   }

   /**
    * Stores the integer camera type on the setup only. BlzCameraSetCameraType is the native that
    * changes the live camera.
    */
   private static JassValue setCameraSetupType(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final int cameraType = args.get(1).visit(IntegerJassValueVisitor.getInstance());
      if (setup != null) {
         setup.setCameraType(cameraType);
      }
      return null;
   }

   /**
    * A null setup reads as type 0.
    */
   private static JassValue getCameraSetupType(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      return IntegerJassValue.of(setup != null ? setup.getCameraType() : 0);
   }

   /**
    * Both coordinates are written together, and only when the setup is not null.
    */
   private static JassValue setCameraSetupDestPosition(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final float x = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float y = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      if (setup != null) {
         setup.setDestPositionX(x);
         setup.setDestPositionY(y);
      }
      return null;
   }

   /**
    * Not static, because it needs the simulation's handle id allocator.
    */
   private JassValue getCameraSetupDestPositionLoc(final HandleJassType locationHandleType, final List<JassValue> args,
         final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      if (setup != null) {
         // Each call creates a new location with its own new handle id, so two calls on one setup
         // return distinct locations at the same coordinates.
         return new HandleJassValue(locationHandleType,
               new LocationJass(setup.getDestPositionX(), setup.getDestPositionY(), simulation.getHandleIdAllocator().createHandleId()));
      }
      // A null setup returns the location type's own null value rather than a Java null.
      return locationHandleType.getNullValue();
   }

   /**
    * The X and Y getters both return zero for a null setup.
    */
   private static JassValue getCameraSetupDestPositionX(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      if (setup != null) {
         return RealJassValue.of(setup.getDestPositionX());
      }
      return RealJassValue.ZERO;
   }

   private static JassValue getCameraSetupDestPositionY(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup setup = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      if (setup != null) {
         return RealJassValue.of(setup.getDestPositionY());
      }
      return RealJassValue.ZERO;
   }

   /**
    * Applies a setup with two flags, doPan and panTimed, and sends it with UNTIMED_MOVE_SECONDS
    * because the native has no duration argument.
    */
   private JassValue applyCameraSetup(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup mount = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final boolean doPan = args.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      final boolean panTimed = args.get(2).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      // appliedSetup runs when the native is called, so any copy holds the setup's values as they
      // are at this call.
      final CustomCameraSetup setup = appliedSetup(mount);
      // A null setup is still sent; the lambda passes it to applyCameraSetup unchanged.
      link.sendCamera(() -> meleeUI.getCameraManager().applyCameraSetup(setup, doPan, panTimed),
            UNTIMED_MOVE_SECONDS);
      return null;
   }

   /**
    * Always pans with timing on, then sets the z offset without a duration.
    */
   private void applyCameraSetupWithZOffset(final CustomCameraSetup setup, final float zOffset) {
      meleeUI.getCameraManager().applyCameraSetup(setup, true, true);
      meleeUI.getCameraManager().setTargetZOffset(zOffset);
   }

   /**
    * The z offset is captured with the setup copy; the command duration is UNTIMED_MOVE_SECONDS.
    */
   private JassValue applyCameraSetupWithZ(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup mount = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final float zOffset = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final CustomCameraSetup setup = appliedSetup(mount);
      link.sendCamera(() -> applyCameraSetupWithZOffset(setup, zOffset), UNTIMED_MOVE_SECONDS);
      return null;
   }

   /**
    * The override value goes to applyCameraSetupForceDuration as the pan time.
    */
   private void applyCameraSetupForced(final CustomCameraSetup setup, final boolean doPan,
         final float panTimeOverride) {
      meleeUI.getCameraManager().applyCameraSetupForceDuration(setup, doPan, panTimeOverride);
   }

   /**
    * The forced duration is used both inside the camera manager call and as the sendCamera
    * duration.
    */
   private JassValue applyCameraSetupForceDuration(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup mount = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final boolean doPan = args.get(1).visit(BooleanJassValueVisitor.getInstance()).booleanValue();
      final float forceDuration = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      final CustomCameraSetup setup = appliedSetup(mount);
      link.sendCamera(() -> applyCameraSetupForced(setup, doPan, forceDuration), forceDuration);
      return null;
   }

   /**
    * Panning is always on here, and the z offset change uses the same forced duration as the pan.
    */
   private void applyCameraSetupForcedWithZOffset(final CustomCameraSetup setup, final float forceDuration,
         final float zOffset) {
      meleeUI.getCameraManager().applyCameraSetupForceDuration(setup, true, forceDuration);
      meleeUI.getCameraManager().setTargetZOffset(zOffset, forceDuration);
   }

   /**
    * The JASS argument order is setup, zOffset, forceDuration, while the helper takes setup,
    * forceDuration, zOffset.
    */
   private JassValue applyCameraSetupForceDurationWithZ(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CustomCameraSetup mount = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      final float zOffset = args.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
      final float forceDuration = args.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
      final CustomCameraSetup setup = appliedSetup(mount);
      link.sendCamera(() -> applyCameraSetupForcedWithZOffset(setup, forceDuration, zOffset), forceDuration);
      return null;
   }

   private void applyCineFilterTexture(final String texturePathNullable) {
      meleeUI.getCineFilter().setTexture(texturePathNullable);
   }

   /**
    * A null texture path is passed through to the cine filter unchanged.
    */
   private JassValue setCineFilterTexture(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final String texturePathNullable = nullable(args, 0, StringJassValueVisitor.getInstance());
      link.sendCamera(() -> applyCineFilterTexture(texturePathNullable));
      return null;
   }

   private void applyCineFilterBlendMode(final CBlendMode blendModeNullable) {
      meleeUI.getCineFilter().setBlendMode(blendModeNullable);
   }

   /**
    * A null blend mode is passed through unchanged.
    */
   private JassValue setCineFilterBlendMode(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final CBlendMode blendModeNullable = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      link.sendCamera(() -> applyCineFilterBlendMode(blendModeNullable));
      return null;
   }

   private void applyCineFilterTexMapFlags(final int texMapFlags) {
      meleeUI.getCineFilter().setTexMapFlags(texMapFlags);
   }

   /**
    * Flags are sent as the enum's ordinal.
    */
   private JassValue setCineFilterTexMapFlags(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final Object texMapFlagsNullable = nullable(args, 0, ObjectJassValueVisitor.getInstance());
      // A null handle or any object that is not a CTexMapFlags becomes 0. A CTexMapFlags constant
      // becomes its position in the enum, so the first constant also becomes 0.
      final int texMapFlags = texMapFlagsNullable instanceof CTexMapFlags ? ((CTexMapFlags) texMapFlagsNullable).ordinal() : 0;
      link.sendCamera(() -> applyCineFilterTexMapFlags(texMapFlags));
      return null;
   }

   private void applyCineFilterStartUV(final float u, final float v, final float u2, final float v2) {
      meleeUI.getCineFilter().setStartUV(u, v, u2, v2);
   }

   /**
    * The four reals are read through the inherited realArg helper in min-U, min-V, max-U, max-V
    * order and passed in that same order.
    */
   private JassValue setCineFilterStartUV(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float minU = realArg(args, 0);
      final float minV = realArg(args, 1);
      final float maxU = realArg(args, 2);
      final float maxV = realArg(args, 3);
      link.sendCamera(() -> applyCineFilterStartUV(minU, minV, maxU, maxV));
      return null;
   }

   private void applyCineFilterEndUV(final float u, final float v, final float u2, final float v2) {
      meleeUI.getCineFilter().setEndUV(u, v, u2, v2);
   }

   /**
    * Same argument layout as SetCineFilterStartUV, but sent to setEndUV.
    */
   private JassValue setCineFilterEndUV(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float minU = realArg(args, 0);
      final float minV = realArg(args, 1);
      final float maxU = realArg(args, 2);
      final float maxV = realArg(args, 3);
      link.sendCamera(() -> applyCineFilterEndUV(minU, minV, maxU, maxV));
      return null;
   }

   private void applyCineFilterStartColor(final int red, final int green, final int blue, final int alpha) {
      meleeUI.getCineFilter().setStartColor(red, green, blue, alpha);
   }

   /**
    * The red, green, blue and alpha integers are read with intArg and forwarded without range
    * checks.
    */
   private JassValue setCineFilterStartColor(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final int red = intArg(args, 0);
      final int green = intArg(args, 1);
      final int blue = intArg(args, 2);
      final int alpha = intArg(args, 3);
      link.sendCamera(() -> applyCineFilterStartColor(red, green, blue, alpha));
      return null;
   }

   private void applyCineFilterEndColor(final int red, final int green, final int blue, final int alpha) {
      meleeUI.getCineFilter().setEndColor(red, green, blue, alpha);
   }

   /**
    * Same layout as the start color, but sent to setEndColor.
    */
   private JassValue setCineFilterEndColor(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final int red = intArg(args, 0);
      final int green = intArg(args, 1);
      final int blue = intArg(args, 2);
      final int alpha = intArg(args, 3);
      link.sendCamera(() -> applyCineFilterEndColor(red, green, blue, alpha));
      return null;
   }

   private void applyCineFilterDuration(final float duration) {
      meleeUI.getCineFilter().setDuration(duration);
   }

   /**
    * The duration is stored on the cine filter; unlike the camera natives, this command gets no
    * duration of its own.
    */
   private JassValue setCineFilterDuration(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final float duration = realArg(args, 0);
      link.sendCamera(() -> applyCineFilterDuration(duration));
      return null;
   }

   private void applyCineFilterDisplay(final boolean shown) {
      meleeUI.getCineFilter().display(shown);
   }

   /**
    * Shows or hides the cine filter; the visitor's boolean result is captured before sending.
    */
   private JassValue displayCineFilter(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      final boolean shown = args.get(0).visit(BooleanJassValueVisitor.getInstance());
      link.sendCamera(() -> applyCineFilterDisplay(shown));
      return null;
   }

   /**
    * Reads the displayed state from the view, not from the cine filter.
    */
   private JassValue isCineFilterDisplayed(final List<JassValue> args, final GlobalScope globalScope,
         final TriggerExecutionScope triggerExecutionScope) {
      return BooleanJassValue.of(link.view().cineFilterDisplayed());
   }

   /**
    * Binds each camera-control native name to an instance method. These natives use link and
    * meleeUI, so they cannot be static.
    */
   private void registerCamera() {
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraMargin",
         this::getCameraMargin);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraBoundMinX",
         this::getCameraBoundMinX);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraBoundMinY",
         this::getCameraBoundMinY);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraBoundMaxX",
         this::getCameraBoundMaxX);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraBoundMaxY",
         this::getCameraBoundMaxY);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraBounds",
         this::setCameraBoundsFromCorners);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraTargetController",
         this::setCameraTargetController);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraPosition",
         this::setCameraPosition);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "PanCameraTo",
         this::panCameraTo);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraQuickPosition",
         this::setCameraQuickPosition);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "PanCameraToTimed",
         this::panCameraToTimed);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "PanCameraToWithZ",
         this::panCameraToWithZ);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "PanCameraToTimedWithZ",
         this::panCameraToTimedWithZ);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraField",
         this::getCameraField);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraField",
         this::setCameraField);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "AdjustCameraField",
         this::adjustCameraField);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "StopCamera",
         this::stopCamera);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "ResetToGameCamera",
         this::resetToGameCamera);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCameraFieldControlledByInput",
         this::setCameraFieldControlledByInput);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "GetCameraFieldControlledByInput",
         this::getCameraFieldControlledByInput);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraSetCameraType",
         this::setCameraType);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraGetCameraType",
         this::getCameraType);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzSetCameraAllowsHotkeyTargetLock",
         this::setCameraAllowsHotkeyTargetLock);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzGetCameraAllowsHotkeyTargetLock",
         this::getCameraAllowsHotkeyTargetLock);
   }

   /**
    * Looks up the location and camerasetup handle types once, and the registered lambdas capture
    * them.
    */
   private void registerCameraSetups() {
      final HandleJassType locationHandleType = type("location");
      final HandleJassType cameraSetupHandleType = type("camerasetup");

      // A lambda is used here because createCameraSetup needs the captured handle type in addition
      // to the standard three native arguments.
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CreateCameraSetup",
         (args, globalScope, triggerExecutionScope) -> createCameraSetup(cameraSetupHandleType, args, globalScope, triggerExecutionScope));
      // The plain getters and setters are static and registered as method references on the class.
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupGetField",
         CameraNatives::getCameraSetupField);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupSetField",
         CameraNatives::setCameraSetupField);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraSetupSetLabel",
         CameraNatives::setCameraSetupLabel);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraSetupGetLabel",
         CameraNatives::getCameraSetupLabel);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraSetupSetCameraType",
         CameraNatives::setCameraSetupType);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "BlzCameraSetupGetCameraType",
         CameraNatives::getCameraSetupType);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupSetDestPosition",
         CameraNatives::setCameraSetupDestPosition);
      // A lambda passes the captured location type to an instance method, since that method needs
      // the simulation's handle allocator.
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupGetDestPositionLoc",
         (args, globalScope, triggerExecutionScope) -> getCameraSetupDestPositionLoc(locationHandleType, args, globalScope, triggerExecutionScope));
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupGetDestPositionX",
         CameraNatives::getCameraSetupDestPositionX);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupGetDestPositionY",
         CameraNatives::getCameraSetupDestPositionY);
      // The apply natives are instance methods because they go through appliedSetup and link.
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupApply",
         this::applyCameraSetup);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupApplyWithZ",
         this::applyCameraSetupWithZ);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupApplyForceDuration",
         this::applyCameraSetupForceDuration);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "CameraSetupApplyForceDurationWithZ",
         this::applyCameraSetupForceDurationWithZ);
   }

   /**
    * Binds the cine filter natives, each of which forwards its arguments through link.sendCamera
    * to meleeUI's cine filter.
    */
   private void registerCineFilter() {
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterTexture",
         this::setCineFilterTexture);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterBlendMode",
         this::setCineFilterBlendMode);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterTexMapFlags",
         this::setCineFilterTexMapFlags);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterStartUV",
         this::setCineFilterStartUV);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterEndUV",
         this::setCineFilterEndUV);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterStartColor",
         this::setCineFilterStartColor);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterEndColor",
         this::setCineFilterEndColor);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "SetCineFilterDuration",
         this::setCineFilterDuration);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "DisplayCineFilter",
         this::displayCineFilter);
      this.jassProgramVisitor.getJassNativeManager().createNative(
         "IsCineFilterDisplayed",
         this::isCineFilterDisplayed);
   }

   /**
    * Runs the three registration groups in turn: camera control, camera setups, then cine filter.
    * Each group only adds natives by name.
    */
   @Override
   public void register() {
      registerCamera();
      registerCameraSetups();
      registerCineFilter();
   }
}
