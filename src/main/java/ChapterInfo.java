/**
 * A chapter's name, the middle part of its resource names ("0_CATALOG_0.2").
 */
public final class ChapterInfo {
  String name;
}
