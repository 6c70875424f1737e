package com.brarira.zarith.core.physics;
import org.joml.Vector3f;
public abstract class Body { public abstract Vector3f localCenterOfMass(); public abstract void setVelocities(Vector3f linear, Vector3f angular); public abstract boolean isActive(); }
