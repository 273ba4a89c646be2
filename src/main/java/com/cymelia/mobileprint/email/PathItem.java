package com.cymelia.mobileprint.email;

/**
 * The data model for an item in the "folder" path
 */
public class PathItem {
    private String path = null;
    private String name = null;
    private int depth = 0;

    /**
     * Constructor
     * @param path path string whose parts are separated by "/"
     */
    public PathItem(String path) {
        // path must not be null.
        this.path = path;
        
        if (this.path.contains("/")) {
            // Example: "Inbox/Work/Clients" gives depth 2 and the name "Clients". split drops
            // trailing empty parts, so "Inbox/" gives depth 0 and the name "Inbox".
            String[] names = this.path.split("/");
            depth = names.length - 1;
            name  = names[depth];
        } else {
            name = this.path;
        }
    }

    /**
     * Get the full path string
     * @return full path string
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the depth of this path item
     * @return depth of this path item
     */
    public int getDepth() {
        return depth;
    }
}
