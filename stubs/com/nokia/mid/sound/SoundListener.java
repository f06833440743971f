// Stand-in for Nokia's UI API (com.nokia.mid.sound.SoundListener), which only Nokia phones carry.
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
