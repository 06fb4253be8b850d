/*
 * Holds two fixed theme resource ids, set once when the class loads.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int themeId;
    public static final int altThemeId;
    
    static {
        themeId = 2131886832;
        altThemeId = 2131886833;
    }
}
