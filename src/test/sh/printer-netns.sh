#!/bin/bash
# Runs a command inside a new network namespace that holds only loopback, with the printer
# stand-ins started there: avahi (mDNS, on a private D-Bus), Debian's ippeveprinter (IPP on
# localhost:631, 4 s a job, spool in $PRINTER_SPOOL) and snmpd (SNMP on 127.0.0.1:161). Everything it
# starts is stopped, and the namespace removed, when the command ends. Needs root.
set -u
NS=mprint$$
DIR=$(mktemp -d)
export PRINTER_SPOOL=$DIR/spool
mkdir -p $PRINTER_SPOOL
cleanup() {
  pids=$(cat $DIR/pids 2>/dev/null)
  kill $pids 2>/dev/null
  for i in $(seq 20); do ps -p "${pids//$'\n'/,}" > /dev/null || break; sleep 0.1; done
  kill -9 $pids 2>/dev/null
  ip netns delete $NS 2>/dev/null
  rm -rf $DIR
}
trap cleanup EXIT
run() { ip netns exec $NS "$@"; }

ip netns add $NS || exit 1
run ip link set lo up
run ip link set lo multicast on
# multicast leaves through lo with a real source address, else avahi ignores it
run ip route add 224.0.0.0/4 dev lo src 127.0.0.1

cat > $DIR/bus.conf <<CONF
<busconfig><type>system</type><listen>unix:path=$DIR/bus</listen><auth>EXTERNAL</auth>
<policy context="default"><allow user="*"/><allow own="*"/><allow send_destination="*"/><allow receive_sender="*"/></policy>
</busconfig>
CONF
dbus-daemon --config-file=$DIR/bus.conf --fork --print-pid > $DIR/pids
export DBUS_SYSTEM_BUS_ADDRESS=unix:path=$DIR/bus

cat > $DIR/avahi.conf <<CONF
[server]
use-ipv4=yes
use-ipv6=no
allow-interfaces=lo
enable-dbus=yes
[wide-area]
enable-wide-area=no
[publish]
publish-workstation=no
publish-hinfo=no
CONF
# a private /run/avahi-daemon (ip netns exec gives a mount namespace of its own), so runs side by side don't clash
ip netns exec $NS sh -c "mkdir -p /run/avahi-daemon && mount -t tmpfs tmpfs /run/avahi-daemon && \
  exec avahi-daemon --no-drop-root --no-chroot --no-rlimits -f $DIR/avahi.conf" > $DIR/avahi.log 2>&1 &
echo $! >> $DIR/pids

cat > $DIR/snmpd.conf <<CONF
rocommunity public 127.0.0.1
sysName TestPrinter
sysDescr Xerox WorkCentre Test
override .1.3.6.1.2.1.25.3.2.1.2.1 object_id .1.3.6.1.2.1.25.3.1.5
override .1.3.6.1.2.1.43.15.1.1.5.1.1 octet_str "PCL 6"
override .1.3.6.1.2.1.43.15.1.1.5.1.2 octet_str "Adobe PDF"
CONF
ip netns exec $NS snmpd -f -C -c $DIR/snmpd.conf -Lf $DIR/snmpd.log udp:127.0.0.1:161 &
echo $! >> $DIR/pids

# the printer's "print command": each job prints for 4 s
printf '#!/bin/sh\nsleep 4\n' > $DIR/print.sh
chmod +x $DIR/print.sh
# ippeveprinter needs the avahi daemon: retry until it is up (slow on a loaded machine)
for i in $(seq 200); do
  ip netns exec $NS ippeveprinter -n localhost -p 631 -k -c $DIR/print.sh -d $PRINTER_SPOOL -f application/pdf,image/jpeg \
    -M Xerox -m "Test Printer" -l Lab TestPrinter > $DIR/ipp.log 2>&1 &
  pid=$!
  sleep 0.3
  if kill -0 $pid 2>/dev/null; then echo $pid >> $DIR/pids; break; fi
done
for i in $(seq 50); do
  run bash -c 'echo > /dev/tcp/127.0.0.1/631' 2>/dev/null && break
  sleep 0.2
done

# and until avahi announces it (its probing takes a moment): discovery looks only once
for i in $(seq 50); do
  run avahi-browse -tpr _ipp._tcp 2>/dev/null | grep -q '^=;lo;IPv4;TestPrinter;' && break
  sleep 0.2
done

run "$@"
