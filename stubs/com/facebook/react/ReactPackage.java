// Replacement for React Native's package type: what the bone container accepts as a biz package.
package com.facebook.react;

public interface ReactPackage {
}
