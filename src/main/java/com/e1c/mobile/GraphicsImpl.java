package com.e1c.mobile;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * The canvas handed to native drawing code. Instances are reused: obtain takes one for a canvas
 * and free gives it back once the drawing call has returned.
 */
public class GraphicsImpl {
  private static final ArrayList<GraphicsImpl> pool = new ArrayList<>();

  public Canvas canvas;

  public static GraphicsImpl obtain(Canvas canvas) {
    GraphicsImpl g;
    synchronized (pool) {
      g = pool.isEmpty() ? new GraphicsImpl() : pool.remove(pool.size() - 1);
    }
    g.canvas = canvas;
    return g;
  }

  public void free() {
    canvas = null;
    synchronized (pool) {
      pool.add(this);
    }
  }
}
