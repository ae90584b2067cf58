// Stand-in for the APICloud host's app description, handed to application delegates.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
