package com.btr.proxy.search;

import java.net.ProxySelector;

/**
 * Stand-in for the old proxy-vole's ProxySearch (package com.btr.proxy), which no registry
 * serves: hands on to proxy-vole's com.github.markusbernhardt.proxy.ProxySearch.
 */
public class ProxySearch {
    private final com.github.markusbernhardt.proxy.ProxySearch proxySearch;

    private ProxySearch(com.github.markusbernhardt.proxy.ProxySearch proxySearch) {
        this.proxySearch = proxySearch;
    }

    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    public ProxySelector getProxySelector() {
        return proxySearch.getProxySelector();
    }
}
