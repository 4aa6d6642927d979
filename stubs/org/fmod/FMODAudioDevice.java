// Stand-in for FMOD's audio device, which is not served: a() starts it and b() stops it; it plays nothing.
package org.fmod;

public class FMODAudioDevice {
	public void a() {}

	public void b() {}
}
