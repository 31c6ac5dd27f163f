/*
 * Parses an image node. The Container constructor handles layout, styling and children first. Then
 * the image source, scale, offset and alignment, the optional high-resolution and mask paths, and
 * an optional sprite animation are read.
 */
package com.cyrelor.base.script;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class ImageElement extends Container {

  public final ImageScale imageScale;
  public final Point2 imageOffset;
  public final String alignment;
  public final String src;
  public final String src2x;
  public final String alphaMask;
  public final String alphaMask2x;
  public final Sprite sprite;

  public ImageElement(String key, JsonNode node, LinkedList<SoundElement> audioElements) {
    super(key, "image", node, audioElements);

    this.imageScale = new ImageScale(node.path("imageScale"));
    this.imageOffset = new Point2(node.path("imageOffset"));
    this.alignment = node.path("imageAlignment").asText();
    // src reads as empty text when missing, while src2x and both mask paths are null when absent
    // or JSON null.
    this.src = node.path("src").asText();
    this.src2x = node.hasNonNull("src2x") ? node.path("src2x").asText() : null;
    this.alphaMask = node.hasNonNull("alphaMask") ? node.path("alphaMask").asText() : null;
    this.alphaMask2x = node.hasNonNull("alphaMask2x") ? node.path("alphaMask2x").asText() : null;
    if (node.hasNonNull("src2x")) {
      node.path("colorMode").asText();
    }

    this.sprite = node.hasNonNull("sprite") ? new Sprite(node.path("sprite")) : null;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Image<%s, %s, %s>", key, name, src);
  }

  /**
   * Sprite, Frame and ImageScale are inner classes, so each instance needs an enclosing
   * ImageElement. Without "frames" the list stays empty, and loops defaults to 0.
   */
  public final class Sprite {

    public final LinkedList<Frame> frames = new LinkedList<>();
    public final int loops;

    public Sprite(JsonNode node) {
      if (node.hasNonNull("frames")) {
        Iterator<JsonNode> it = node.path("frames").iterator();
        while (it.hasNext()) {
          frames.add(new Frame(it.next()));
        }
      }

      this.loops = node.path("loops").asInt(0);
    }
  }

  public final class Frame {

    public final String src;
    public final long duration;

    public Frame(JsonNode node) {
      this.src = node.hasNonNull("src") ? node.path("src").asText() : null;
      // A missing duration defaults to 1000 / 30, which integer division makes 33.
      this.duration = node.path("duration").asInt(1000 / 30);
    }
  }

  public final class ImageScale {

    public final String mode;
    public final float value;

    ImageScale(JsonNode node) {
      this.mode = node.path("mode").asText();
      // A missing scale value defaults to 1.0, unlike Container's Point2 scale, which defaults to
      // zeros.
      this.value = (float) node.path("value").asDouble(1.0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "ImageScale<%s, %.2f>", mode, value);
    }
  }
}
