// Stands in for the refresh library's header-moving listener, named as the app's obfuscated build names it.
package com.scwang.smartrefresh.layout.b;

public interface g {
    void a(com.scwang.smartrefresh.layout.a.g header, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight);
}
