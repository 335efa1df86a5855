"""Rewrites a library's res folder (AAPT2 format) into what Debian's aapt (v1, API 29) reads.

Macros are inlined, <id> tags become id items, fraction dimens items, android: attributes of a styleable lose their
format, ids may be named before their view, and entries naming framework attributes newer than API 29 are dropped."""
import pathlib
import re
import sys

NEWER = re.compile(r'android:lStar\b')
MACRO = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)

res = pathlib.Path(sys.argv[1])
files = list(res.rglob('*.xml'))
macros = {}
for f in files:
    macros.update(MACRO.findall(f.read_text(encoding='utf-8')))
for f in files:
    text = original = f.read_text(encoding='utf-8')
    text = MACRO.sub('', text)
    while '@macro/' in text:
        text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)].strip(), text)
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = '\n'.join(line for line in text.split('\n') if not NEWER.search(line))
    if text != original:
        f.write_text(text, encoding='utf-8')
