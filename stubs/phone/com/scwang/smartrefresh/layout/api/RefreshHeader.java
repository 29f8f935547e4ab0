// Stands in for the refresh library's header type.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}
