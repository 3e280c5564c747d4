package com.belvenix.servlet;

/**
 * The RPC endpoint of the feature explorer (mapped only when
 * <code>smartclient.featureexplorerrpc-servlet.enabled</code> is true): it runs the explorer's
 * RPC transactions as {@link IDACall} does.
 */
public class FeatureExplorerRPC extends IDACall {
}
