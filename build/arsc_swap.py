"""Swaps two resource type ids in a compiled resource package (resources.ap_) and R sources.

R.java gives anim the type id 0x01, but Debian's aapt (v1) insists that type 0x01 is attr. The
build therefore lets aapt place anim at a free type id and then swaps the two ids everywhere a
resource id is stored: the table's type chunks, its type name pool, entry values, bag keys and
parents, the compiled XML files' resource maps and attribute values, and the generated R classes."""
import pathlib
import re
import struct
import sys
import zipfile

A, B = int(sys.argv[2], 16), int(sys.argv[3], 16)  # the two type ids, e.g. 01 and 02
REFERENCE_TYPES = {0x01, 0x02, 0x07, 0x08}


def swap_id(ident):
    if ident >> 24 == 0x7f and (ident >> 16) & 0xff in (A, B):
        return (ident & 0xff00ffff) | ((B if (ident >> 16) & 0xff == A else A) << 16)
    return ident


def patch_word(buf, at):
    struct.pack_into('<I', buf, at, swap_id(struct.unpack_from('<I', buf, at)[0]))


def patch_value(buf, at):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[at + 3] in REFERENCE_TYPES:
        patch_word(buf, at + 4)


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from('<HHI', buf, start)
        yield kind, start, header, size
        start += size


def patch_type(buf, at, header):
    count, entries_start = struct.unpack_from('<II', buf, at + 12)
    for i in range(count):
        offset = struct.unpack_from('<I', buf, at + header + 4 * i)[0]
        if offset == 0xffffffff:
            continue
        entry = at + entries_start + offset
        size, flags = struct.unpack_from('<HH', buf, entry)
        if flags & 0x0001:  # complex: parent, count, then name + value pairs
            patch_word(buf, entry + 8)
            for j in range(struct.unpack_from('<I', buf, entry + 12)[0]):
                patch_word(buf, entry + size + 12 * j)
                patch_value(buf, entry + size + 12 * j + 4)
        else:
            patch_value(buf, entry + size)


def patch_table(buf):
    for kind, at, header, size in chunks(buf, 12, len(buf)):
        if kind != 0x0200:
            continue
        type_strings = at + struct.unpack_from('<I', buf, at + 268)[0]
        offsets = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
        a, b = offsets + 4 * (A - 1), offsets + 4 * (B - 1)
        buf[a:a + 4], buf[b:b + 4] = buf[b:b + 4], buf[a:a + 4]
        for inner, at2, header2, size2 in chunks(buf, at + header, at + size):
            if inner in (0x0201, 0x0202):
                buf[at2 + 8] = {A: B, B: A}.get(buf[at2 + 8], buf[at2 + 8])
            if inner == 0x0201:
                patch_type(buf, at2, header2)


def patch_xml(buf):
    for kind, at, header, size in chunks(buf, 8, len(buf)):
        if kind == 0x0180:  # resource map
            for word in range(at + header, at + size, 4):
                patch_word(buf, word)
        elif kind == 0x0102:  # start element
            ext = at + header
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                patch_value(buf, ext + attr_start + i * attr_size + 12)


package, sources = pathlib.Path(sys.argv[1]), pathlib.Path(sys.argv[4])
with zipfile.ZipFile(package) as zin:
    items = [(info, zin.read(info)) for info in zin.infolist()]
with zipfile.ZipFile(package, 'w') as zout:
    for info, data in items:
        buf = bytearray(data)
        if info.filename == 'resources.arsc':
            patch_table(buf)
        elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
            patch_xml(buf)
        zout.writestr(info, bytes(buf))
pattern = re.compile(r'0x7f(%02x|%02x)([0-9a-f]{4})' % (A, B))
for r in sources.rglob('R.java'):
    text = r.read_text()
    r.write_text(pattern.sub(lambda m: '0x7f%02x%s' % (B if int(m.group(1), 16) == A else A, m.group(2)), text))
