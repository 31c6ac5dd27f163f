/*
 * Builds an immutable tree of layout nodes from a JSON element description. The Container
 * constructor reads styling fields with defaults. It then turns each entry of "children" into a
 * node through Element.createElement, which may return a subclass, null for sound entries, or a
 * plain container for unknown types, and sorts the list by zIndex. The nested value classes each
 * parse one JSON object, and Color2.parseColor is the shared colour decoder for backgrounds,
 * borders, gradient stops, shadows and click colours.
 */
package com.cyrelor.base.script;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class Container extends Element {

  public final Rect margin;
  public final Point2 offset;
  public final Point2 scale;
  public final Rotation rotation;
  final int zIndex;
  public final float opacity;
  public final Color2 background;
  public final Border border;
  public final Mask mask;
  public final String clickUrl;
  public final int clickColor;

  public final LinkedList<Container> children;

  /**
   * audioElements is passed down the whole recursion, so sound entries at any depth land in the
   * one list the caller passed in.
   */
  Container(String key, String type, JsonNode node, LinkedList<SoundElement> audioElements) {
    super(key, type, node);

    // Missing objects read as zeros: margin, offset, scale and rotation are never null, and an
    // absent scale gives (0, 0) rather than (1, 1).
    this.margin = new Rect(node.path("margin"));
    this.offset = new Point2(node.path("offset"));
    this.scale = new Point2(node.path("scale"));
    this.rotation = new Rotation(node.path("rotation"));
    this.zIndex = node.path("zIndex").asInt(0);
    // Opacity defaults to fully opaque 1.0 when absent.
    this.opacity = (float) node.path("opacity").asDouble(1.0);
    node.path("hidden").asBoolean(false);
    this.background = parseBackground(node, "background");
    this.border = parseBorder(node, "border");

    if (node.hasNonNull("dropShadow")) {
      new DropShadow(node.path("dropShadow"));
    }

    if (node.hasNonNull("mask")) {
      this.mask = new Mask(node.path("mask"));
    } else {
      this.mask = null;
    }

    // A link without its own colour gets defaultColor, and no link gives a null URL and colour 0.
    if (node.hasNonNull("clickUrl")) {
      this.clickUrl = node.path("clickUrl").asText();

      if (node.hasNonNull("clickColor")) {
        this.clickColor = Color2.parseColor(node.path("clickColor").asText());
      } else {
        this.clickColor = Color2.defaultColor;
      }
    } else {
      clickUrl = null;
      clickColor = 0;
    }

    node.path("isRotated").asBoolean(false);

    children = new LinkedList<>();

    Iterator<Map.Entry<String, JsonNode>> it = node.path("children").fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> entry = it.next();
      Container child = Element.createElement(entry.getKey(), entry.getValue(), audioElements);
      // Null marks a sound entry, which is already in audioElements, so it is left out of
      // children.
      if (child != null) {
        children.add(child);
      }
    }

    sortByZIndex(children);
  }

  /**
   * Sorts in ascending zIndex order; Collections.sort is stable, so siblings with equal zIndex
   * keep their JSON field order.
   */
  public static void sortByZIndex(LinkedList<Container> list) {
    Collections.sort(list, new Comparator<Container>() {
      @Override
      public int compare(Container lhs, Container rhs) {
        return lhs.zIndex - rhs.zIndex;
      }
    });
  }

  private static Color2 parseBackground(JsonNode node, String property) {
    Color2 result = null;

    if (node.hasNonNull(property)) {
      result = new Color2(node.path(property));

      // A background whose colour decodes to 0 and that has no gradient becomes null, for example
      // a missing colour or "0x00000000".
      if (result.color == 0 && result.gradient == null) {
        result = null;
      }
    }

    return result;
  }

  private static Border parseBorder(JsonNode node, String property) {
    Border result = null;

    if (node.hasNonNull(property)) {
      result = new Border(node.path(property));
      // A border becomes null only when colour, radius and gradient are all empty; thickness is
      // not checked, so a 2.0-thick border with colour 0 and no radius or gradient still becomes
      // null.
      if (result.color == 0 && result.radius == 0 && result.gradient == null) {
        result = null;
      }
    }

    return result;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.US,
        "Container<%s, %s, %s, %d>",
        key,
        type,
        name,
        children.size()
    );
  }

  /**
   * Parses shadow angle, colour, offset, radius and strength, each defaulting to zero.
   */
  static final class DropShadow {

    final float angle;
    final int color;
    final float offset;
    final float radius;
    final float strength;

    DropShadow(JsonNode node) {
      this.angle = (float) node.path("angle").asDouble(0.0);
      this.color = Color2.parseColor(node.path("color").asText());
      this.offset = (float) node.path("offset").asDouble(0.0);
      this.radius = (float) node.path("radius").asDouble(0.0);
      this.strength = (float) node.path("strength").asDouble(0.0);
    }

    @Override
    public String toString() {
      return String.format(
          Locale.US,
          "DropShadow<%.2f, %d, %.2f, %.2f, %.2f>",
          angle,
          color,
          offset,
          radius,
          strength
      );
    }
  }

  public static final class Mask {

    public final String id;

    Mask(JsonNode node) {
      this.id = node.path("id").asText();
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Mask<%s>", id);
    }
  }

  public static final class Rotation {

    public final float z;

    Rotation(JsonNode node) {
      this.z = (float) node.path("z").asDouble(0.0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Rotation<%f>", z);
    }
  }

  public static final class Border extends Color2 {

    public final float thickness;
    public final float radius;

    Border(JsonNode node) {
      super(node);

      this.thickness = (float) node.path("thickness").asDouble(0.0);
      this.radius = (float) node.path("radius").asDouble(0.0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Border<%s, %.2f, %.2f>", color, thickness, radius);
    }
  }

  public static class Color2 {
    public final int color;
    public final Gradient gradient;

    Color2(JsonNode node) {
      // A missing colour reads as empty text, which parseColor turns into 0.
      this.color = parseColor(node.path("color").asText());
      if (node.hasNonNull("gradient")) {
        this.gradient = new Gradient(node.path("gradient"));
      } else {
        this.gradient = null;
      }
    }

    // Turns a ten-character "0xRRGGBBAA" string into an ARGB int; any other length gives 0.
    public static int parseColor(String text) {
      int result = 0;

      // Only the length is checked, and the first two characters are skipped without being read.
      // With "0x11223344", hex is 0x11223344, alpha is 0x44 and rgb is 0x11223300; shifting gives
      // 0x00112233 | 0x44000000 = 0x44112233. Non-hex digits make Long.parseLong throw
      // NumberFormatException.
      if (text.length() == 10) {
        long hex = Long.parseLong(text.substring(2), 16);
        long alpha = hex & 0xFF;
        long rgb = hex & 0xFFFFFF00;

        result = (int) (rgb >> 8 | alpha << 24);
      }

      return result;
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Color<%s, %s>", color, gradient == null ? "none" : "gradient");
    }

    /**
     * Used as clickColor when a clickUrl has no clickColor of its own.
     */
    public static final int defaultColor = Color.argb(0xff, 0xE2, 0x0F, 0x1C);
  }

  public static final class Gradient {

    public final String type;
    public final Point2 start;
    public final Point2 end;
    public final LinkedList<Stop> stops;

    Gradient(JsonNode node) {
      String type = null;

      // type stays null when absent or JSON null, because asText on a JSON null node would give
      // the text "null".
      if (node.hasNonNull("type")) {
        type = node.path("type").asText();
      }

      this.type = type;
      this.start = new Point2(node.path("start"));
      this.end = new Point2(node.path("end"));

      this.stops = new LinkedList<>();
      // A missing "stops" iterates as empty, so stops is never null but may have no entries, and
      // its order follows the JSON array.
      Iterator<JsonNode> iterator = node.path("stops").iterator();
      while (iterator.hasNext()) {
        stops.add(new Stop(iterator.next()));
      }
    }

    @Override
    public String toString() {
      return String.format(
          Locale.US,
          "Gradient<%s, (%.2f, %.2f), (%.2f, %.2f), %d>",
          type,
          start.x,
          start.y,
          end.x,
          end.y,
          stops.size()
      );
    }
  }

  public static final class Stop {

    public final float position;
    public final int color;

    Stop(JsonNode node) {
      this.position = (float) node.path("point").asDouble(0.0);
      this.color = Color2.parseColor(node.path("color").asText());
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Stop<%.2f, %d>", position, color);
    }
  }

  public static final class Rect {

    public final float left;
    public final float right;
    public final float top;
    public final float bottom;

    public Rect(JsonNode node) {
      // Each side defaults to 0.0 when missing; toString lists the sides as top, right, bottom,
      // left.
      this.top = (float) node.path("top").asDouble(0.0);
      this.right = (float) node.path("right").asDouble(0.0);
      this.bottom = (float) node.path("bottom").asDouble(0.0);
      this.left = (float) node.path("left").asDouble(0.0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "Rect<%.2f, %.2f, %.2f, %.2f>", top, right, bottom, left);
    }
  }

  public static final class Point2 {

    public final float x;
    public final float y;

    Point2(JsonNode node) {
      this.x = (float) node.path("x").asDouble(0.0);
      this.y = (float) node.path("y").asDouble(0.0);
    }

    @Override
    public String toString() {
      return String.format(Locale.US, "XY<%.2f, %.2f>", x, y);
    }
  }
}
