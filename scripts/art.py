"""Writes the placeholder art the code names (solid 48x48 PNGs) and copies the fonts it loads from assets, which the
machine has as Debian packages (fonts-open-sans, fonts-roboto-unhinted), under the names the code uses."""
import shutil, struct, zlib

def png(path, rgb):
    row = b'\x00' + bytes(rgb + (255,)) * 48
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 48, 48, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(row * 48)) + chunk(b'IEND', b''))

png('src/main/res/drawable/logo_ap_color.png', (0, 137, 123))
png('src/main/res/mipmap-mdpi/ic_launcher.png', (30, 136, 229))
fonts = '/usr/share/fonts/truetype/'
shutil.copy(fonts + 'open-sans/OpenSans-Regular.ttf', 'src/main/assets/fonts/')
shutil.copy(fonts + 'roboto/unhinted/RobotoTTF/Roboto-Regular.ttf', 'src/main/assets/fonts/')
shutil.copy(fonts + 'roboto/unhinted/RobotoTTF/Roboto-Medium.ttf', 'src/main/assets/fonts/')
