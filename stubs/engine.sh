#!/bin/sh
# Stand-in for the app's native engines (libtun2socks.so, libpdnsd.so), which only run on an
# Android device's tun interface: prints its name and arguments, then waits until it is ended.
echo "$(basename "$0") $*"
sleep 100000 &
trap 'kill $!; exit 0' TERM INT
wait
