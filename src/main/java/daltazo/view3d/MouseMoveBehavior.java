package daltazo.view3d;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import daltazo.ICC3D;
import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.pickable.MovingObject;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.PointArray;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/** This class manages mouse interaction in the 3D view: translating, rotating, zooming and dragging picked objects. */
public class MouseMoveBehavior extends MouseBehavior {

  /**
   * Mode chosen on mouse press and reset to MOUSE_NONE on release; every drag event in between is
   * interpreted according to it.
   */
  public static final int MOUSE_NONE              = 0x0000;
  public static final int MOUSE_TRANSLATE         = 0x0001;
  public static final int MOUSE_ZOOM              = 0x0002;
  public static final int MOUSE_ROTATE            = 0x0003;
  public static final int MOUSE_OBJECT_SELECTED   = 0x0004;
  private int type;
  private double rotateAngleX, rotateAngleY;
  private double rotateFactorX = 0.02, rotateFactorY = 0.02;
  private double translateFactorX = 0.002, translateFactorY = 0.002;
  private double zoomFactor = 0.020;
  private Vector3d translateTranslation = new Vector3d();
  private Vector3d zoomTranslation = new Vector3d();
  private MouseBehaviorCallback callback = null;
  private View3D view3D;

  private int picked;
  private MovingObject mo;
  private TransformGroup viewTransform, scaleTransform, translateTransform;
  /**
   * oldColor stays null until the first object drag after the last updateImage, then holds the picked
   * object's colour from that moment; newColor holds its latest colour.
   */
  private byte[] oldColor=null, newColor=new byte[3];
  private float[] pointInMotion, oldPosition, newPosition;
  /**
   * Used as the PickCanvas tolerance, so a right click does not have to land exactly on a point to
   * select it.
   */
  private final float PICK_TOLERANCE = 7f;
  protected PickCanvas pickCanvas;
  private float[] transformedForward, transformedUp, transformedRight;

  /**
   * Flags are 0, so the INVERT_INPUT branch in initialize runs only if flags are changed before
   * initialize.
   */
  public MouseMoveBehavior(View3D view3D, Canvas3D c, BranchGroup branchGroup) {
    super(0);
    this.view3D=view3D;
    pickCanvas=new PickCanvas(c,branchGroup);
    pickCanvas.setTolerance(PICK_TOLERANCE);
    // GEOMETRY mode intersects the actual geometry, which gives the vertex indices read when a
    // point array is picked.
    pickCanvas.setMode(PickTool.GEOMETRY);
    transformedForward=new float[3];
    transformedUp=new float[3];
    transformedRight=new float[3];

  }


  public void initialize() {
    super.initialize();
    // Inversion negates every factor, and it also flips the multiplication order in doProcess, so
    // motion is applied in the local frame instead of the parent frame.
    if ((flags & MouseBehavior.INVERT_INPUT) == MouseBehavior.INVERT_INPUT) {
      invert = true;
      translateFactorX *= -1.0;
      translateFactorY *= -1.0;
      rotateFactorX *= -1.0;
      rotateFactorY *= -1.0;
      zoomFactor *= -1.0;
    }
  }

  /** Gets the zoomFactor for this object.
    * @return the amount each y pixel motion will move in the z
    */
  public double getZoomFactor() {
    return zoomFactor;
  }

  /** Sets the zoomFactor for this object. This controls how
    * much translation along the z axis is performed per pixel.
    * @param factor the amount each y pixel motion will move in the z
    */
  public void setZoomFactor(double factor) {
    zoomFactor = factor;
  }


  /** Gets the translation X factor for this object.
    * @return the factor for translation along the x axis
    */
  public double getTranslateFactorX() {
    return translateFactorX;
  }


  /** Gets the translation Y factor for this object.
    * @return the factor for translation along the y axis
    */
  public double getTranslateFactorY() {
    return translateFactorY;
  }


  /** Gets the rotation X factor for this object.
    * @return the factor for rotation about the x axis
    */
  public double getRotateFactorX() {
    return rotateFactorX;
  }


  /** Gets the rotation Y factor for this object.
    * @return the factor for rotation about the y axis
    */
  public double getRotateFactorY() {
    return rotateFactorY;
  }


  /** Sets the translation factor for this object.
    * This controls how much translation is performed per pixel, for both the X+Y axis.
    * @param factor the amount each x and y pixel motion will move in x and y
    */
  public void setTranslateFactor(double factor) {
    translateFactorX = translateFactorY = factor;
  }

  /** Sets the translation factor for this object.
    * This controls how much translation is performed per pixel.
    * Note that individual factors are required for the X+Y axis.
    * @param factorX the amount each x pixel motion will move in x
    * @param factorY the amount each y pixel motion will move in y
    */
  public void setTranslateFactor(double factorX, double factorY) {
    translateFactorX = factorX;
    translateFactorY = factorY;
  }

  /** Sets the rotation factor for this object.
    * This controls how much rotation is performed per pixel, for both the X+Y axis.
    * @param factor the amount each x and y pixel motion will move in x and y
    */
  public void setRotateFactor(double factor) {
    rotateFactorX = rotateFactorY = factor;
  }

  /** Sets the rotation factor for this object.
    * This controls how much rotation is performed per pixel.
    * Note that individual factors are required for the X+Y axis.
    * @param factorX the amount each x pixel motion will move in x
    * @param factorY the amount each y pixel motion will move in y
    */
  public void setRotateFactor(double factorX, double factorY) {
    rotateFactorX = factorX;
    rotateFactorY = factorY;
  }

  /**
   * For a direct AWT wakeup only the last event in the batch is handled.
   */
  public void processStimulus (Enumeration criteria) {
    WakeupCriterion wakeup;
    AWTEvent[] event;

    while (criteria.hasMoreElements()) {
      wakeup = (WakeupCriterion) criteria.nextElement();
      if (wakeup instanceof WakeupOnAWTEvent) {
        event = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
        if (event.length > 0) {
          doProcess((MouseEvent)event[event.length-1]);
        }
      } else if (wakeup instanceof WakeupOnBehaviorPost) {

        // Consecutive drags in the queue collapse into the newest one. No motion is lost, because
        // dx and dy are measured from x_last and y_last of the last event processed.
        while (true) {
          MouseEvent mevent;
          // access to the queue must be synchronized
          synchronized (mouseq) {
            if (mouseq.isEmpty()) break;
            mevent = (MouseEvent)mouseq.remove(0);
            // consolidate MOUSE_DRAG events
            while ((mevent.getID() == MouseEvent.MOUSE_DRAGGED) &&
                   !mouseq.isEmpty() &&
                   (((MouseEvent)mouseq.get(0)).getID() ==MouseEvent.MOUSE_DRAGGED)) {
                    mevent = (MouseEvent)mouseq.remove(0);
            }
          }
          doProcess(mevent);
        }

      }
    }

    // Re-arms the wakeup; without it the behavior stops receiving mouse events.
    wakeupOn(mouseCriterion);
  }


  /** Does all the work. */
  void doProcess (MouseEvent evt) {
    int id;
    int dx, dy;

    id = evt.getID();
    boolean shift=evt.isShiftDown();
    // The middle button counts as Alt and the right one as Meta, which AWT does not always set.
    boolean alt=evt.isAltDown() || javax.swing.SwingUtilities.isMiddleMouseButton(evt);
    evt.isControlDown();
    boolean rightMouse=evt.isMetaDown() || javax.swing.SwingUtilities.isRightMouseButton(evt);

    x = evt.getX();
    y = evt.getY();

    if (id == MouseEvent.MOUSE_DRAGGED) {
      dx = x - x_last;
      dy = y - y_last;

      if (type==MOUSE_TRANSLATE && !reset) {
        // A jump of 50 pixels or more on either axis is dropped instead of applied.
        if (Math.abs(dy)<50 && Math.abs(dx)<50) {

          transformGroup.getTransform(currXform);
          // Update the translation for this motion
          translateTranslation.x = dx * translateFactorX;
          // Screen y grows downward, hence the minus. With the default factor, dx = 10 moves 0.02
          // along x.
          translateTranslation.y = -dy * translateFactorY;
          transformX.set(translateTranslation);
          // Create a new matrix for this translation and
          // multiply by the original
          if (invert) {
            // Post-multiplying translates in the group's own frame; pre-multiplying translates in
            // its parent's frame.
            currXform.mul(currXform, transformX);
          } else {
            currXform.mul(transformX, currXform);
          }
          transformGroup.setTransform(currXform);
          if (callback!=null)
            callback.transformChanged(MouseBehaviorCallback.TRANSLATE, currXform);

        }

      } else if (type==MOUSE_ROTATE) {

        // Vertical motion spins about X and horizontal motion about Y. With the default factor, dx
        // = 10 gives 0.2 rad.
        rotateAngleX=(double) dy*rotateFactorY;
        rotateAngleY=(double) dx*rotateFactorX;
        transformX.rotX(rotateAngleX);
        transformY.rotY(rotateAngleY);

        // rotate about the origin, then restore the previous translation
        transformGroup.getTransform(currXform);
        // m4d keeps the old translation so that the rotation turns about the origin and not about
        // the translated position.
        Matrix4d m4d = new Matrix4d();
        currXform.get(m4d);
        currXform.setTranslation(new Vector3d(0d,0d,0d));
        if (invert) {
            // FIRST ROTATE ON X
            currXform.mul(currXform, transformX);
            // THEN ROTATE ON Y
            currXform.mul(currXform, transformY);
        } else {
            // FIRST ROTATE ON X
            currXform.mul(transformX, currXform);
            // THEN ROTATE ON Y
            currXform.mul(transformY, currXform);
        }
        Vector3d v3d = new Vector3d(m4d.m03, m4d.m13, m4d.m23);
        currXform.setTranslation(v3d);
        transformGroup.setTransform(currXform);
        if (callback!=null)
          callback.transformChanged(MouseBehaviorCallback.ROTATE, currXform);

      } else if (type==MOUSE_ZOOM) {

        transformGroup.getTransform(currXform);
        // Update the translation for this motion
        zoomTranslation.z = dy * zoomFactor;
        transformX.set(zoomTranslation);
        // Create a new matrix for this zoom and
        // multiply by the original
        if (invert) {
          currXform.mul(currXform, transformX);
        } else {
          currXform.mul(transformX, currXform);
        }
        transformGroup.setTransform(currXform);
        if (callback!=null)
          callback.transformChanged(MouseBehaviorCallback.ZOOM, currXform);
      }
      else if (type==MOUSE_OBJECT_SELECTED) {
          // dy moves along the view's up direction, or along forward while shift is held, and dx
          // moves along right. The scale is -0.001 per pixel, so dx = 10 shifts by -0.01 times
          // transformedRight.
          float[] transDist=new float[3], rightDist=new float[3];
          if (!shift) {
              for (int i=0; i<3; i++) {
                  transDist[i]=transformedUp[i]*(float) (-(.1))*dy/100;
              }
          } else {
              for (int i=0; i<3; i++) {
                  transDist[i]=transformedForward[i]*(float) (-(.1))*dy/100;
              }
          }
          for (int i=0; i<3; i++) {
              rightDist[i]=transformedRight[i]*(float) (-(.1))*dx/100;
          }

          for (int i=0; i<3; i++) {
              pointInMotion[i]+=transDist[i];
              pointInMotion[i]+=rightDist[i];
          }
         // Captured only once per drag segment. Later drags keep the start colour and position for
         // the constraint and for update2D.
         if (oldColor==null) {
          oldColor=mo.getObjects()[picked].getColor();
          oldPosition=mo.getObjects()[picked].getPosition();
         }
          // The constraint may replace the requested point, based on the start position and all
          // objects.
          pointInMotion=view3D.getConstraintsManager().getConstraint().getRealEndPoint(oldPosition, pointInMotion, mo.getObjects());


          view3D.getInteractionManager().getInteraction().update3D(picked, mo, mo.getObjects()[picked].getPosition(), pointInMotion);
          // Reads back the position that update3D actually applied, so the next drag continues
          // from the accepted point rather than the requested one.
          newPosition=mo.getObjects()[picked].getPosition();
          pointInMotion=mo.getObjects()[picked].getPosition();
          this.newColor=mo.getObjects()[picked].getColor();



          ColorSpace3D cs3d = mo.getColorSpace();
          float[] coords = cs3d.toPresentation(newPosition);

          view3D.setStatusLeft("Position " + cs3d.getColorLabels()[0] + ":" + coords[0] + " " + cs3d.getColorLabels()[1] + ":" + coords[1] + " " + cs3d.getColorLabels()[2] + ":" + coords[2]);
          // With continuous update the 2D view refreshes on every drag; otherwise it refreshes
          // only on release.
          if (view3D.getInteractionManager().getContinuousUpdate()) {

              updateImage();


          }
      }
    } else if (id ==MouseEvent.MOUSE_PRESSED) {
        // Shift+left translates, plain left rotates, alt without right button zooms, right without
        // alt picks. Alt with the right button does nothing.
        if (shift&&!alt&&!rightMouse)  {
            this.type=MOUSE_TRANSLATE;
        }
        else if (!shift&&!alt&&!rightMouse) {
            this.type=MOUSE_ROTATE;
        }
        else if (alt&&!rightMouse) {
            this.type=MOUSE_ZOOM;
        }
        else if (!alt && rightMouse) {
             // Requires viewTransform, translateTransform and scaleTransform to be set through
             // their setters before a right-click pick.
             pickCanvas.setShapeLocation(x, y);
            Point3d eyePos = pickCanvas.getStartPosition();
            PickResult closestResult = pickCanvas.pickClosest();
            if (closestResult!=null) {
               this.type=MOUSE_OBJECT_SELECTED;

              // express the view's forward, right and up directions in object coordinates
              Point3f   forwardTransformed = new Point3f(new float[]{0,0,-1});
              Point3f   rightTransformed = new Point3f(new float[]{-1,0,0});
              Point3f   upTransformed = new Point3f(new float[]{0,1,0});
              Point3f   origin = new Point3f(new float[]{0,0,0});
              Point3f   diffForward = new Point3f();
              Point3f   diffRight = new Point3f();
              Point3f   diffUp = new Point3f();
              Transform3D actual = new Transform3D();
              viewTransform.getTransform(actual);
              actual.setTranslation(new Vector3d(0,0,0));
              actual.setScale(1d);

              actual.invert();
              actual.transform(forwardTransformed);
              actual.transform(origin);
              actual.transform(rightTransformed);
              actual.transform(upTransformed);
              translateTransform.getTransform(actual);
              actual.setTranslation(new Vector3d(0,0,0));
              actual.setScale(1d);

              actual.invert();
              actual.transform(forwardTransformed);
              actual.transform(origin);
              actual.transform(rightTransformed);
              actual.transform(upTransformed);
              scaleTransform.getTransform(actual);
              actual.setTranslation(new Vector3d(0,0,0));
              actual.setScale(1d);
              actual.invert();
              actual.transform(forwardTransformed);
              actual.transform(origin);
              actual.transform(rightTransformed);
              actual.transform(upTransformed);

              // Subtracting the transformed origin turns the transformed points into direction
              // vectors.
              diffForward.sub(forwardTransformed,origin);
              diffRight.sub(rightTransformed,origin);
              diffUp.sub(upTransformed,origin);
              diffForward.get(this.transformedForward);
              diffUp.get(this.transformedUp);
             diffRight.get(this.transformedRight);

                // Picks the intersection nearest the eye.
                PickIntersection closestIntersection = closestResult.getClosestIntersection(eyePos);

                MovingObject mo = (MovingObject) closestResult.getObject();
              // In a point array the picked entry is offset by the hit vertex index; any other
              // geometry selects the object's starting index.
              if (closestIntersection.getGeometryArray() instanceof PointArray) {
                int[] indexes = closestIntersection.getPrimitiveVertexIndices();
                this.setSomethingPicked(mo.getStartingIndex()+indexes[0], mo);
              } else {
                this.setSomethingPicked(mo.getStartingIndex(), mo);

              }
            } else {
              this.type=MOUSE_NONE;

            }
        }
        else this.type=MOUSE_NONE;

    } else if (id==MouseEvent.MOUSE_RELEASED) {
        this.type=MOUSE_NONE;
        // oldColor is non-null only if a drag changed something since the last updateImage, so a click
        // alone sends no 2D update.
        if (oldColor!=null) {
            updateImage();
        }
        view3D.setStatusLeft("ICC3D " + ICC3D.getVersion() + " ready");
    }
    // Updated for every event, so the first drag measures from the press position.
    x_last = x;
    y_last = y;
    reset = false;

  }

  /**
   * picked indexes mo.getObjects() directly and becomes the target of later drags; the status bar
   * shows its presentation coordinates.
   */
  public void setSomethingPicked(int picked, MovingObject mo) {
      this.picked=picked;
      this.mo=mo;

      pointInMotion=mo.getObjects()[this.picked].getPosition();
      ColorSpace3D cs = mo.getColorSpace();
      float[] cspCoords = cs.toPresentation(pointInMotion);

      view3D.setStatusLeft("Position " + cs.getColorLabels()[0] + ":" + cspCoords[0] + " " + cs.getColorLabels()[1] + ":" + cspCoords[1] + " " + cs.getColorLabels()[2] + ":" + cspCoords[2]);
  }

  /**
   * Sends start and end positions and colours, then clears oldColor so the next drag captures a fresh
   * start.
   */
  private void updateImage() {
    view3D.getInteractionManager().getInteraction().update2D(picked, oldPosition, newPosition, oldColor, newColor, mo);
     oldColor=null;
  }

  public void setupCallback(MouseBehaviorCallback callback) {
    this.callback = callback;
  }

  public void setViewTransform(TransformGroup t) {
      this.viewTransform=t;
  }

  public void setScaleTransform(TransformGroup t) {
      this.scaleTransform=t;
  }

  public void setTranslateTransform(TransformGroup t) {
      this.translateTransform=t;
  }
}
