// Stands in for the refresh library's header type (RefreshHeader), named as the app's obfuscated build names it.
package com.scwang.smartrefresh.layout.a;

public interface g {
}
