/*
 * Empty class whose shared instance, HorqueGLSurfaceView.threadManager, is only the lock and wait
 * monitor for render threads.
 */
package com.dordelix.googleplay.horque;

class GLThreadManager {}
