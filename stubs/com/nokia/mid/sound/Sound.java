// Stand-in for Nokia's UI API (com.nokia.mid.sound.Sound), which only Nokia phones carry:
// the game uses it as a type only.
package com.nokia.mid.sound;

/**
 * Has no members, unlike Nokia's Sound, which plays tones and sound data.
 */
public class Sound {
}
