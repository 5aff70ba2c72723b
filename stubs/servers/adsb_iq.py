#!/usr/bin/env python3
"""Input for the rtl_tcp stand-in: cu8 IQ at 2 MS/s of one ADS-B DF17 ident frame (KLM1023), repeated every 10 ms.

Usage: python3 stubs/servers/adsb_iq.py out.cu8 [hex frame]
"""
import sys

frame = bytes.fromhex(sys.argv[2] if len(sys.argv) > 2 else "8D4840D6202CC371C32CE0576098")
on = [False] * (16 + len(frame) * 16)
for p in (0, 2, 7, 9):                      # preamble pulses, half a microsecond a sample
    on[p] = True
for b in range(len(frame) * 8):             # pulse position: high first half for a 1
    one = (frame[b // 8] >> (7 - b % 8)) & 1
    on[16 + 2 * b + (0 if one else 1)] = True
out = bytearray()
for _ in range(10):
    for s in on:
        out += bytes([207 if s else 127, 127])
    out += bytes([127, 127]) * 20000
open(sys.argv[1], "wb").write(out)
