#!/usr/bin/env python3
"""Stand-in for hardware: the XBee radio module on a serial port and the field's devices behind it
(targets, trucks and speed trucks). Not the real module or firmware: a plain replacement, written from
what Polygon sends and reads (polygon/SerialWorker, bo/XBeeMessageConverter, bo/LLRequestBuilder,
bo/Target, bo/Truck, bo/Truck2, polygon/DeviceService), so that the program's radio jobs run here.

It opens a pseudo-terminal, links PATH to it and serves until stopped; point Polygon's COM port at PATH.

    python3 stubs/xbee_standin.py PATH [--targets N] [--trucks N] [--speed-trucks N]
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

START, ESCAPE = 0x7E, 0x7D
ESCAPED = (0x7E, 0x7D, 0x11, 0x13)
STRT, STOP = b"STRT", b"STOP"

TARGET, TRUCK, SPEED_TRUCK = 0x1E, 0x20, 0xA0
HIDDEN, SHOWN = 2, 7
MANUAL_STOP = 4
MOVES = {0x09: 0x88, 0x0A: 8, 0x0B: 0x89, 0x0C: 9, 0x0D: MANUAL_STOP}  # move command -> truck state


def log(direction, data):
    print(direction, " ".join("%02x" % b for b in data), flush=True)


def u16(value):
    return bytes((value & 0xFF, (value >> 8) & 0xFF))


def u32(value):
    return bytes((value >> shift) & 0xFF for shift in (0, 8, 16, 24))


def le(data):
    return int.from_bytes(data, "little")


class Device:
    def __init__(self, kind, number):
        self.kind = kind
        self.mac_h = 0x4D550000 + kind
        self.mac_l = 0x01000000 + number
        self.rssi = 0x28 + number
        self.address = 0
        self.line = None
        self.channel = None
        self.mode = 0
        self.show_time = 0
        self.time_until_off = 0
        self.state = HIDDEN if kind == TARGET else MANUAL_STOP
        self.shown_count = 0
        self.shown_at = 0
        self.speed = 0
        self.started = time.time()
        self.battery = 1260 - 10 * number  # volts x 100
        self.temperature = 20 + number

    def packet(self, command, data=b""):
        return u16(self.address) + bytes((command,)) + data

    def reached_by(self, address):
        low, line = address & 0xFF, address >> 8
        if not self.address:
            return False
        if low in (0x00, 0xFF):
            return line == 0xFF or line == self.line
        return low == self.address & 0xFF

    def status(self, signal_strength):
        if self.kind == TARGET and self.state != HIDDEN and self.show_time and time.time() - self.shown_at >= self.show_time:
            self.state = HIDDEN
        minutes = int(time.time() - self.started) // 60
        common = bytes((self.state & 0xFF,)) + u16(self.battery) + bytes((self.temperature, signal_strength)) \
            + u16(minutes) + u16(max(0, self.time_until_off - minutes))
        if self.kind == TARGET:
            return self.packet(0x1A, common + u16(self.show_time) + u16(self.shown_count) + u16(0))
        data = common + u16(0) + u16(0) + u16(0)
        if self.kind == SPEED_TRUCK:
            data += bytes((self.speed,))
        return self.packet(0x1C, data)


class Module:
    def __init__(self, fd, devices):
        self.fd = fd
        self.devices = devices
        self.serial = 0x40A1B2C3
        self.channel = 0x0C
        self.api = False
        self.command_mode = False
        self.buffer = bytearray()

    def write(self, data, text=False):
        if text:
            print("<<", repr(data.decode()), flush=True)
        else:
            log("<<", data)
        os.write(self.fd, data)

    def feed(self, data):
        self.buffer += data
        while self.buffer:
            if self.buffer[0] == START:
                frame = self.take_frame()
                if frame is None:
                    return
                self.on_frame(frame)
            elif self.command_mode:
                end = self.buffer.find(b"\r")
                if end < 0:
                    return
                line, self.buffer = bytes(self.buffer[:end]), self.buffer[end + 1:]
                self.on_at(line.decode("ascii", "replace"))
            elif self.buffer.startswith(b"+++"):
                print(">>", repr("+++"), flush=True)
                del self.buffer[:3]
                self.command_mode = True
                self.write(b"OK\r", text=True)
            elif b"+++".startswith(bytes(self.buffer[:3])):
                return
            else:
                del self.buffer[0]

    def take_frame(self):
        # frame data as sent (escaped in API mode 2), or None until it is all here
        i, unescaped = 1, bytearray()
        while i < len(self.buffer):
            b = self.buffer[i]
            if b == ESCAPE and self.api:
                if i + 1 >= len(self.buffer):
                    return None
                b = self.buffer[i + 1] ^ 0x20
                i += 1
            unescaped.append(b)
            i += 1
            if len(unescaped) >= 3 and len(unescaped) == int.from_bytes(unescaped[:2], "big") + 3:
                raw = bytes(self.buffer[:i])
                del self.buffer[:i]
                log(">>", raw)
                frame = bytes(unescaped[2:-1])
                if (sum(frame) + unescaped[-1]) & 0xFF != 0xFF:
                    print("   bad checksum, dropped", flush=True)
                    return b""
                return frame
        return None

    def on_at(self, line):
        print(">>", repr(line + "\r"), flush=True)
        answer = "OK"
        if line == "ATSL":
            answer = "%X" % self.serial
        elif line.startswith("ATCH"):
            self.channel = int(line[4:], 16)
        elif line == "ATCN":
            self.command_mode = False
            self.api = True
        self.write((answer + "\r").encode(), text=True)

    def on_frame(self, frame):
        if len(frame) >= 3 and frame[0] == 0x08 and frame[2:4] == b"FR":
            print("   software reset", flush=True)
            self.api = False
            self.command_mode = False
            return
        if len(frame) < 5 or frame[0] != 0x01:
            return
        packet = frame[5:]
        if not (packet.startswith(STRT) and packet.endswith(STOP)) or len(packet) < 12:
            return
        body = packet[4:-4]
        if sum(body) & 0xFF != 0:
            print("   bad packet checksum, dropped", flush=True)
            return
        address, command, data = le(body[0:2]), body[2], body[3:-1]
        for device in self.devices:
            answer = self.on_packet(device, address, command, data)
            if answer is not None:
                self.send(device, answer)

    def on_packet(self, d, address, command, data):
        if command == 0x05:
            return d.packet(d.kind, u32(d.mac_h) + u32(d.mac_l))
        if command in (0x06, 0x08):
            if (le(data[0:4]), le(data[4:8])) != (d.mac_h, d.mac_l) or (command == 0x08) != (d.kind == TARGET):
                return None
            d.address, d.line, d.channel = address, data[8], data[9]
            if command == 0x08:
                d.mode, d.show_time, d.time_until_off = data[10], le(data[11:13]), le(data[13:15])
            return d.packet(0x18)
        if not d.reached_by(address):
            return None
        if command == 0x01 and address & 0xFF == d.address & 0xFF:
            return d.status(d.rssi)
        if d.kind == TARGET and command == 0x03:
            if d.state == HIDDEN:
                d.shown_count += 1
            d.state = SHOWN + (data[0] >> 4 if data[0] > 0x0F else data[0])  # a line's group code is the mode x 16
            d.show_time, d.shown_at = le(data[1:3]), time.time()
        elif d.kind == TARGET and command == 0x02:
            d.state = HIDDEN
        elif d.kind != TARGET and command in MOVES:
            d.state = MOVES[command]
        elif d.kind == SPEED_TRUCK and command == 0xBE:
            d.speed = data[0]
            return d.packet(0xAA, bytes((d.speed,)) + u16(d.battery) + bytes((d.temperature, d.rssi)))
        return None

    def send(self, device, packet):
        # RX16: API id, source address, RSSI, options, "STRT" packet "STOP"
        frame = bytes((0x81,)) + bytes(((device.address >> 8) & 0xFF, device.address & 0xFF, device.rssi, 0)) \
            + STRT + packet + STOP
        body = bytes((len(frame) >> 8, len(frame) & 0xFF)) + frame + bytes((0xFF - sum(frame) & 0xFF,))
        out = bytearray((START,))
        for b in body:
            out += bytes((ESCAPE, b ^ 0x20)) if b in ESCAPED else bytes((b,))
        self.write(bytes(out))


def main():
    parser = argparse.ArgumentParser(description="XBee module and field devices stand-in for Polygon")
    parser.add_argument("path", help="where to link the serial port (Polygon's COM port)")
    parser.add_argument("--targets", type=int, default=2)
    parser.add_argument("--trucks", type=int, default=1)
    parser.add_argument("--speed-trucks", type=int, default=1)
    args = parser.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    tty.setraw(master)
    path = os.path.abspath(args.path)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))

    devices, number = [], 0
    for kind, count in ((TARGET, args.targets), (TRUCK, args.trucks), (SPEED_TRUCK, args.speed_trucks)):
        for _ in range(count):
            number += 1
            devices.append(Device(kind, number))
    module = Module(master, devices)
    print(path, flush=True)
    try:
        while True:
            ready, _, _ = select.select([master], [], [], 1.0)
            if ready:
                module.feed(os.read(master, 4096))
    finally:
        os.remove(path)


if __name__ == "__main__":
    main()
