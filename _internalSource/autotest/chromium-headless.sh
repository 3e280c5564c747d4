#!/bin/sh
# The browser of the harness's Selenium RC commands (autotest.browser in server.properties):
# Debian's Chromium without a display. The RC server's Chrome launcher passes an empty argument,
# which headless Chromium would take for a second page, so empty arguments are dropped.
for a in "$@"; do shift; [ -n "$a" ] && set -- "$@" "$a"; done
exec /usr/bin/chromium --headless=new --no-sandbox --disable-gpu "--proxy-bypass-list=<-loopback>" "$@"
