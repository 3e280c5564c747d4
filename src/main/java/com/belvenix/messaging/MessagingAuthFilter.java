/*
 * Screens realtime messaging requests before they reach the rest of the filter chain. It rejects
 * with 403 Forbidden any request that asks to subscribe to a channel that authenticate refuses.
 * Other requests pass straight through. Subclasses change the policy by overriding authenticate,
 * which here allows every channel.
 */
package com.belvenix.messaging;

import com.belvenix.js.JSTranslater;
import com.belvenix.servlet.BaseFilter;
import com.belvenix.servlet.ServletTools;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagingAuthFilter extends BaseFilter {

    protected static JSTranslater jsTrans = JSTranslater.instance(); 

    public void _doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws ServletException, IOException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;

        if (ServletTools.isRealtimeMessaging(httpRequest.getRequestURI())) {

            // check that we can subscribe to this channel. If not, bail out
            List<String> blockedChannels = new ArrayList<String>();
            try {

                Map queryParams = ServletTools.parseQueryString(httpRequest.getQueryString());
                // The subscribedChannels query parameter holds a JSON object whose keys are
                // channel names; the values are not examined here.
                Map channels = (Map) jsTrans.fromJS((String) queryParams.get("subscribedChannels")); 

                for (String channel : (Set<String>) channels.keySet()) {
                    if (!authenticate(channel, httpRequest))
                        blockedChannels.add(channel);
                }

            } catch (Exception e) {
                // On any parse or check error the request ends here: the chain never runs and no
                // error status is sent.
                log.forceError("Fatal error while authorizing messaging subscribe", e);
                return;
            }

            // block any unauthorized channels
            if (blockedChannels.size() > 0) {

                // The message lists every refused channel, followed directly by the request URI
                // with no separator.
                String message = "Not authorized to subscribe to channel(s): " + blockedChannels;
                message += httpRequest.getRequestURI();
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, message);
                log.forceWarn(message);
                return;
            }
        }

        chain.doFilter(request, response);

    }

    /**
     * Returns true if the subscriber can access the given channel. Override this
     * method for different authentication.
     */
    public boolean authenticate(String channel, HttpServletRequest request) {
    	return true;
    }
}
