// Stand-in for the game (Minecraft 1.21): pose stack keeping only translation and scale, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One transform: x' = x * scale + translation. */
    public static final class Pose {
        public float x, y, z, scaleX = 1, scaleY = 1, scaleZ = 1;

        Pose copy() {
            Pose p = new Pose();
            p.x = x; p.y = y; p.z = z; p.scaleX = scaleX; p.scaleY = scaleY; p.scaleZ = scaleZ;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public void pushPose() {
        stack.push(stack.peek().copy());
    }

    public void popPose() {
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    public void translate(float x, float y, float z) {
        Pose p = stack.peek();
        p.x += x * p.scaleX;
        p.y += y * p.scaleY;
        p.z += z * p.scaleZ;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.peek();
        p.scaleX *= x;
        p.scaleY *= y;
        p.scaleZ *= z;
    }

    /**
     * transformX and transformY exist only in this stub; the game's PoseStack keeps full matrices
     * and has no such methods.
     */
    public int transformX(int x) {
        Pose p = stack.peek();
        return Math.round(p.x + x * p.scaleX);
    }

    public int transformY(int y) {
        Pose p = stack.peek();
        return Math.round(p.y + y * p.scaleY);
    }
}
