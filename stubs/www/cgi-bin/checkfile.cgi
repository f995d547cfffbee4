#!/bin/sh
# Stand-in for an after-update CGI of the device: checks that the file named by the query string arrived.
echo "Content-Type: text/plain"
echo
if [ -s "$QUERY_STRING" ]; then
  echo UPDATEOK
  echo "checked $QUERY_STRING" >>/tmp/updater/device.log
else
  echo "ERROR $QUERY_STRING"
  echo "missing $QUERY_STRING" >>/tmp/updater/device.log
fi
