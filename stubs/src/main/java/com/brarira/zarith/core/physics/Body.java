// Stand-in for the physics library's rigid body: mass properties and velocities of one block group.
package com.brarira.zarith.core.physics;
import org.joml.Matrix3f; import org.joml.Vector3f;
public class Body {
  public final Vector3f com = new Vector3f(), linear, angular; public final Matrix3f invInertia = new Matrix3f(); public float mass = 1, invMass = 1; public boolean active = true;
  public Body(Vector3f linear, Vector3f angular) { this.linear = linear; this.angular = angular; }
  public Vector3f localCenterOfMass() { return com; }
  public void setVelocities(Vector3f l, Vector3f a) { linear.set(l); angular.set(a); }
  public boolean isActive() { return active; }
}
