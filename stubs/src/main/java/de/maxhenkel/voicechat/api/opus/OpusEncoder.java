// Stand-in for Simple Voice Chat's OpusEncoder: the stand-in records raw PCM, so nothing is encoded.
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
}
