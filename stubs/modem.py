#!/usr/bin/env python3
"""Modem stand-in for Modem Tunnel: a plain Hayes-compatible modem on a pseudo-terminal.

Not a real modem. Usage: python3 stubs/modem.py [PORT_NAME] [LINE_PORT] (defaults COM3 and 2323).
PORT_NAME becomes a symbolic link to the pty's slave device, which the program opens as its serial
port. Each TCP connection to 127.0.0.1:LINE_PORT is an incoming call (a second one is refused).
Commands end with CR, results are CR LF, result, CR LF, no echo: ATA answers a ringing call
(CONNECT 9600, or NO CARRIER when none rings), ATH hangs up (OK), any other AT command says OK.
In data mode, "+++" between 1 s of silence returns to command mode (OK) with the call still up.
"""
import os
import pty
import select
import signal
import socket
import sys
import time
import tty

name = sys.argv[1] if len(sys.argv) > 1 else "COM3"
line_port = int(sys.argv[2]) if len(sys.argv) > 2 else 2323

master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(name):
    os.remove(name)
os.symlink(os.ttyname(slave), name)
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))

line = socket.socket()
line.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
line.bind(("127.0.0.1", line_port))
line.listen(1)
print("modem on %s (%s), phone line on 127.0.0.1:%d" % (name, os.ttyname(slave), line_port), flush=True)

caller = None       # the call, a socket, while one is up or ringing
answered = False
data_mode = False
next_ring = 0.0
command = b""
plus = 0            # '+' received after a second of silence, in data mode
last_rx = 0.0       # when the last bytes came from the program


def result(text):
    os.write(master, b"\r\n" + text.encode() + b"\r\n")


def hang_up():
    global caller, answered, data_mode
    caller.close()
    caller, answered, data_mode = None, False, False


try:
    while True:
        sockets = [master, line] + ([caller] if caller else [])
        ready = select.select(sockets, [], [], 0.2)[0]
        now = time.time()
        if line in ready:
            conn = line.accept()[0]
            if caller:
                conn.close()
            else:
                caller, next_ring = conn, now
        if caller and caller in ready:
            data = caller.recv(4096)
            if not data:
                if answered:
                    result("NO CARRIER")
                hang_up()
            elif data_mode:
                os.write(master, data)
        if master in ready:
            data = os.read(master, 4096)
            if data_mode:
                caller.sendall(data)
                for b in data:
                    plus = plus + 1 if b == ord("+") and (plus or now - last_rx >= 1) else 0
            else:
                command += data
                while b"\r" in command:
                    text, command = command.split(b"\r", 1)
                    text = text.strip().decode("latin-1").upper()
                    if not text.startswith("AT"):
                        continue
                    if text[2:].startswith("A"):
                        if caller and not answered:
                            answered = data_mode = True
                            plus = 0
                            result("CONNECT 9600")
                        else:
                            result("NO CARRIER")
                    else:
                        if text[2:].startswith("H") and caller:
                            hang_up()
                        result("OK")
            last_rx = now
        if data_mode and plus == 3 and now - last_rx >= 1:
            data_mode, plus = False, 0
            result("OK")
        if caller and not answered and now >= next_ring:
            result("RING")
            next_ring = now + 2
finally:
    os.remove(name)
