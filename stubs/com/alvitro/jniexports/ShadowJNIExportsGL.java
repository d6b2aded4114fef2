// Stand-in for the native photo editor library native-lib-editor behind JNIExportsGL: plain editor state, no rendering.
package com.alvitro.jniexports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native editor library (a GL renderer, not to be had here): each editor keeps
 * its state plainly and reports it through the same calls. The document (elements with their
 * style, colour adjust, rotation, crop, perspective, URLs for keys) is JSON; every edit stores a
 * copy for undo/redo. A single touch in sketch mode draws a stroke; a tap on a selected text
 * presses its text button, on another selection deselects. render draws nothing and outputImage
 * gives back the displayed image.
 */
@Implements(JNIExportsGL.class)
@DoNotInstrument
public class ShadowJNIExportsGL {
  /** One editor's state. */
  public static final class Editor {
    public int imageWidth, imageHeight;
    byte[] image;
    public int orientation, widthDP, heightDP;
    public String fontPath;
    public String[] icons;
    public boolean initialized, sketchMode;
    JSONObject doc = newDoc();
    final List<String> history = new ArrayList<>();
    int historyIndex;
    int selected = -1;
    final JSONObject activeStyle = new JSONObject();
    JSONArray stroke;
    boolean strokeMoved, selectionChanged, textButtonPressed, historyChanged;
    final Map<String, String> localPaths = new HashMap<>();
    final Set<String> requested = new LinkedHashSet<>();
    boolean cropEditing;

    Editor() {
      history.add(doc.toString());
    }

    JSONArray elements() {
      return doc.optJSONArray("elements");
    }

    JSONObject selectedElement() {
      return selected < 0 ? null : elements().optJSONObject(selected);
    }

    void commit() {
      while (history.size() > historyIndex + 1) history.remove(history.size() - 1);
      history.add(doc.toString());
      historyIndex++;
      historyChanged = true;
    }

    void restore(int index) {
      historyIndex = index;
      doc = parse(history.get(index));
      historyChanged = true;
      select(-1);
    }

    void select(int index) {
      if (index != selected) selectionChanged = true;
      selected = index;
    }

    void add(JSONObject element) {
      put(element, "style", parse(activeStyle.toString()));
      elements().put(element);
      commit();
    }

    /** The style of new elements, and of the selected one when asked (an edit). */
    void style(String key, Object value, boolean updateSelected) {
      put(activeStyle, key, value);
      JSONObject element = selectedElement();
      if (updateSelected && element != null) {
        put(element.optJSONObject("style"), key, value);
        commit();
      }
    }

    void request(String url) {
      if (!localPaths.containsKey(url)) requested.add(url);
    }
  }

  private static final Map<Long, Editor> editors = new HashMap<>();
  private static long nextHandle = 1;
  private static Editor latest;

  /** The editor created last. */
  public static Editor latest() {
    return latest;
  }

  /** How many editors are alive: made by newGLEditor and not yet freed by deleteGLEditor. */
  public static int alive() {
    return editors.size();
  }

  private static Editor e(long handle) {
    return editors.get(handle);
  }

  private static JSONObject newDoc() {
    JSONObject doc = new JSONObject();
    put(doc, "elements", new JSONArray());
    put(doc, "rotation", 0);
    return doc;
  }

  private static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (JSONException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private static JSONObject parse(String json) {
    try {
      return new JSONObject(json);
    } catch (JSONException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private static JSONArray array(Object... values) {
    JSONArray array = new JSONArray();
    for (Object value : values) array.put(value);
    return array;
  }

  /**
   * An empty __staticInitializer__ makes Robolectric skip JNIExportsGL's own static initializer
   * entirely, so nothing it would do at class load runs.
   */
  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static long newGLEditor() {
    latest = new Editor();
    editors.put(nextHandle, latest);
    return nextHandle++;
  }

  @Implementation
  protected static void deleteGLEditor(long h) {
    if (editors.remove(h) == null) throw new IllegalStateException("No live editor " + h);
  }

  @Implementation
  protected static void setMetrics(long h, int screenWidth, int screenHeight, float density) {
    e(h).widthDP = screenWidth;
    e(h).heightDP = screenHeight;
  }

  @Implementation
  protected static void setColorBG(long h, float r, float g, float b, float alpha) {}

  @Implementation
  protected static void setDisplayOrientation(long h, int orientation) {
    e(h).orientation = orientation;
  }

  @Implementation
  protected static void setTTFPath(long h, String ttfPath) {
    e(h).fontPath = ttfPath;
  }

  @Implementation
  protected static void initGL(long h) {
    e(h).initialized = true;
  }

  @Implementation
  protected static void setIconBubbleIcons(long h, String text, String clone, String trash) {
    e(h).icons = new String[] {text, clone, trash};
  }

  @Implementation
  protected static void render(long h) {}

  @Implementation
  protected static void setDisplayedImage(long h, int width, int height, byte[] bytes) {
    e(h).imageWidth = width;
    e(h).imageHeight = height;
    e(h).image = bytes.clone();
  }

  @Implementation
  protected static byte[] outputImage(long h, int original, int[] outWidthHeight) {
    Editor editor = e(h);
    if (editor.image == null) return null;
    outWidthHeight[0] = editor.imageWidth;
    outWidthHeight[1] = editor.imageHeight;
    return editor.image.clone();
  }

  @Implementation
  protected static void pollEvents(long h, JNIExportsGL.GLEventStatus status) {
    Editor editor = e(h);
    status.historyChanged = editor.historyChanged;
    status.selectionChanged = editor.selectionChanged;
    status.textButtonPressed = editor.textButtonPressed;
    editor.historyChanged = editor.selectionChanged = editor.textButtonPressed = false;
  }

  @Implementation
  protected static void startSingle(long h, float x, float y) {
    e(h).stroke = array(array(x, y));
    e(h).strokeMoved = false;
  }

  @Implementation
  protected static void moveSingle(long h, float x, float y) {
    e(h).stroke.put(array(x, y));
    e(h).strokeMoved = true;
  }

  @Implementation
  protected static void endSingle(long h) {
    Editor editor = e(h);
    JSONObject selected = editor.selectedElement();
    if (editor.sketchMode && editor.strokeMoved) {
      JSONObject stroke = new JSONObject();
      put(stroke, "type", "stroke");
      put(stroke, "points", editor.stroke);
      editor.add(stroke);
    } else if (!editor.strokeMoved && selected != null) {
      if ("text".equals(selected.optString("type"))) {
        editor.textButtonPressed = true;
      } else {
        editor.select(-1);
      }
    }
  }

  @Implementation
  protected static void startDouble(long h, float x1, float y1, float x2, float y2) {}

  @Implementation
  protected static void moveDouble(long h, float x1, float y1, float x2, float y2) {}

  @Implementation
  protected static void endDouble(long h) {}

  @Implementation
  protected static void setSketchModeEnabled(long h, boolean enabled) {
    e(h).sketchMode = enabled;
  }

  @Implementation
  protected static void addElement(long h, String typeName, String[] params) {
    JSONObject element = new JSONObject();
    put(element, "type", typeName);
    put(element, "params", array((Object[]) params));
    e(h).add(element);
    e(h).select(e(h).elements().length() - 1);
  }

  @Implementation
  protected static void addURLForKey(long h, String key, String url) {
    JSONObject urls = e(h).doc.optJSONObject("urls");
    if (urls == null) put(e(h).doc, "urls", urls = new JSONObject());
    put(urls, key, url);
    e(h).request(url);
  }

  @Implementation
  protected static void addElementSticker(long h, String contentURL, String localPath) {
    if (localPath != null) e(h).localPaths.put(contentURL, localPath);
    e(h).request(contentURL);
    JSONObject sticker = new JSONObject();
    put(sticker, "type", "sticker");
    put(sticker, "url", contentURL);
    e(h).add(sticker);
    e(h).select(e(h).elements().length() - 1);
  }

  @Implementation
  protected static void setURLLocalPath(long h, String url, String localPath) {
    e(h).localPaths.put(url, localPath);
    e(h).requested.remove(url);
  }

  @Implementation
  protected static String[] drainRequestedURLs(long h) {
    Set<String> requested = e(h).requested;
    if (requested.isEmpty()) return null;
    String[] urls = requested.toArray(new String[0]);
    requested.clear();
    return urls;
  }

  @Implementation
  protected static void setActiveColor(long h, float r, float g, float b, boolean updateSelected) {
    e(h).style("color", array(r, g, b), updateSelected);
  }

  @Implementation
  protected static void setActiveThickness(long h, float thickness, boolean updateSelected) {
    e(h).style("thickness", thickness, updateSelected);
  }

  @Implementation
  protected static void setActiveFillMode(long h, boolean fill, boolean outline, boolean solid) {
    e(h).style("fill", array(fill, outline, solid), false);
  }

  @Implementation
  protected static void setActiveHighlighterMode(long h, boolean highlighter, boolean multiply) {
    e(h).style("highlighter", array(highlighter, multiply), false);
  }

  @Implementation
  protected static void undo(long h) {
    if (canUndo(h)) e(h).restore(e(h).historyIndex - 1);
  }

  @Implementation
  protected static void redo(long h) {
    if (canRedo(h)) e(h).restore(e(h).historyIndex + 1);
  }

  @Implementation
  protected static boolean canUndo(long h) {
    return e(h).historyIndex > 0;
  }

  @Implementation
  protected static boolean canRedo(long h) {
    return e(h).historyIndex < e(h).history.size() - 1;
  }

  @Implementation
  protected static void clearAll(long h) {
    put(e(h).doc, "elements", new JSONArray());
    e(h).select(-1);
    e(h).commit();
  }

  @Implementation
  protected static void deselect(long h) {
    e(h).select(-1);
  }

  @Implementation
  protected static void rotateImage(long h) {
    put(e(h).doc, "rotation", (e(h).doc.optInt("rotation") + 90) % 360);
    e(h).commit();
  }

  @Implementation
  protected static String[] getSelectedText(long h) {
    JSONObject selected = e(h).selectedElement();
    if (selected == null || !"text".equals(selected.optString("type"))) return null;
    JSONArray params = selected.optJSONArray("params");
    String[] texts = new String[params.length()];
    for (int i = 0; i < texts.length; i++) texts[i] = params.optString(i);
    return texts;
  }

  @Implementation
  protected static void setSelectedText(long h, String[] texts) {
    if (getSelectedText(h) == null) return;
    put(e(h).selectedElement(), "params", array((Object[]) texts));
    e(h).commit();
  }

  @Implementation
  protected static void getColorAdjust(long h, JNIExportsGL.GLColorAdjust out) {
    JSONArray adjust = e(h).doc.optJSONArray("colorAdjust");
    if (adjust == null) return;
    out.brightness = (float) adjust.optDouble(0);
    out.saturation = (float) adjust.optDouble(1);
    out.contrast = (float) adjust.optDouble(2);
  }

  @Implementation
  protected static void setColorAdjust(long h, JNIExportsGL.GLColorAdjust in, boolean updateSelected) {
    JSONObject element = e(h).selectedElement();
    JSONArray adjust = array(in.brightness, in.saturation, in.contrast);
    put(updateSelected && element != null ? element : e(h).doc, "colorAdjust", adjust);
    e(h).commit();
  }

  @Implementation
  protected static void cropEnableAndEdit(long h) {
    e(h).cropEditing = true;
  }

  @Implementation
  protected static void cropEnableAndEditWithRatio(long h, float ratioX, float ratioY) {
    e(h).cropEditing = true;
    put(e(h).doc, "cropRatio", array(ratioX, ratioY));
  }

  @Implementation
  protected static void cropStopEditing(long h) {
    if (!e(h).cropEditing) return;
    e(h).cropEditing = false;
    put(e(h).doc, "crop", true);
    e(h).commit();
  }

  @Implementation
  protected static void cropDisableAndReset(long h) {
    e(h).cropEditing = false;
    e(h).doc.remove("crop");
    e(h).doc.remove("cropRatio");
    e(h).commit();
  }

  @Implementation
  protected static void startPerspectiveRectMode(long h, float[] quad) {
    put(e(h).doc, "perspective", array(quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7]));
  }

  @Implementation
  protected static void getPerspectiveRect(long h, float[] quad) {
    JSONArray corners = e(h).doc.optJSONArray("perspective");
    for (int i = 0; corners != null && i < 8; i++) quad[i] = (float) corners.optDouble(i);
  }

  @Implementation
  protected static void stopPerspectiveRectMode(long h) {
    if (e(h).doc.has("perspective")) e(h).commit();
  }

  /** The document, with the local files of the URLs it names. */
  @Implementation
  protected static String saveJSON(long h) {
    JSONObject out = parse(e(h).doc.toString());
    put(out, "localPaths", new JSONObject(e(h).localPaths));
    return out.toString();
  }

  @Implementation
  protected static void loadJSON(long h, String json) {
    JSONObject in = parse(json);
    if (!in.has("elements")) put(in, "elements", new JSONArray());
    JSONObject paths = (JSONObject) in.remove("localPaths");
    for (Iterator<String> it = paths == null ? null : paths.keys(); it != null && it.hasNext(); ) {
      String url = it.next();
      e(h).localPaths.put(url, paths.optString(url));
    }
    e(h).doc = in;
    e(h).select(-1);
    e(h).commit();
  }
}
