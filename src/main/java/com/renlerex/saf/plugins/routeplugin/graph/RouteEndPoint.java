package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Represents an open end point of a route. Contains a vector representing the direction of this
 * entry point and a reference to the parent component.
 */
@ExtensionInterface
public class RouteEndPoint extends RoutePoint {
  static final long serialVersionUID = 5107342764881543317L;

  /** Type value for undefined type. */
  public static final int UNDEFINED = 0;

  /** Type value for doors. */
  public static final int DOOR = 1;

  /** Type value for stairs. */
  public static final int STAIR = 2;

  /** Type value for ramps. */
  public static final int RAMP = 3;

  /** Type value for elevators. */
  public static final int ELEVATOR = 4;

  /** Type value for corners. */
  public static final int CORNER = 5;

  /** Related IComponent. */
  private final IComponent component;

  /** Direction vector. */
  private final Vector3d direction;

  /** The type of the end point; door/stair/ramp etc. */
  private int type;

  /**
   * Constructor.
   *
   * @param component2 Parent component.
   * @param point2 Location of the door.
   * @param direction2 Direction of the door.
   * @param type2 The type of the end point; door/stair/ramp etc.
   */
  public RouteEndPoint(
      IComponent component2, Point3d point2, Vector3d direction2, int type2) {
    // The direction vector is kept by reference, so later changes made by the caller show through.
    this.component = component2;
    this.direction = direction2;
    this.type = type2;
    set(point2);
  }

  /**
   * Constructor.
   *
   * @param component2 Parent component this endpoint represents the entrance of.
   * @param direction2 Direction of the endpoint.
   * @param type2 The type of the end point; door/stair/ramp etc.
   */
  public RouteEndPoint(IComponent component2, Vector3d direction2, int type2) {
    // Location is left for the caller to set, as RouteEndPointFinder does from the footprint.
    this.component = component2;
    this.direction = direction2;
    this.type = type2;
  }

  /**
   * Constructor.
   *
   * @param component2 Parent component this endpoint represents the entrance of.
   * @param direction2 Direction of the endpoint.
   */
  public RouteEndPoint(IComponent component2, Vector3d direction2) {
    this.component = component2;
    this.direction = direction2;
    this.type = UNDEFINED;
  }

  /**
   * Getter for the component.
   *
   * @return Parent component.
   */
  public IComponent getComponent() {
    return component;
  }

  /**
   * Getter for the direction.
   *
   * @return Direction of the door.
   */
  public Vector3d getDirection() {
    return direction;
  }

  /**
   * Getter for the type of the Endpoint.
   *
   * @return Type of the EndPoint
   */
  public int getType() {
    // The type is derived from the component only while it is UNDEFINED, so an explicit type is
    // never overridden. When no case matches, it stays UNDEFINED and is checked again on the next
    // call. CORNER is never derived.
    if (this.type == UNDEFINED) {
      if (this.component instanceof SDoor || this.component instanceof SOpening) {
        this.type = DOOR;
      } else if (this.component instanceof SStair) {
        this.type = STAIR;
      } else if (this.component instanceof SRamp) {
        this.type = RAMP;
      } else if (this.component instanceof SSpace) {
        // A space as the component is treated as an elevator.
        this.type = ELEVATOR;
      }
    }
    return this.type;
  }

  @Override
  public boolean isDeleted() {
    // An end point without a component never counts as deleted.
    return this.component != null && this.component.isDeleted();
  }
}
