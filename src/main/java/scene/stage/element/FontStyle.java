/*
 * Immutable font name and size; the constructor always replaces the default size of 22.
 */
package scene.stage.element;

public final class FontStyle {

  private String fontName;
  private int size = 22;

  public FontStyle(String fontName, int size) {
    this.fontName = fontName;
    this.size = size;
  }

  public final String getFontName() {
    return fontName;
  }

  public final int getSize() {
    return size;
  }

}
