// Replacement for the Fresco (image loading) package the bone container is given. It carries no
// behaviour here: the page renderer is a stand-in.
package com.facebook.react;

public class FrescoPackage implements ReactPackage {
}
