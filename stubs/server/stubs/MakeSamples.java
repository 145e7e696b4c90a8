/*
 * Makes the binary sample content of the stand-in servers once (the files are committed):
 * the books' data packages in the app's format, placeholder icons and QR image, a placeholder
 * video and the upgrade apk. Run: java stubs/server/stubs/MakeSamples.java stubs/content
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

public class MakeSamples {

	/**
	 * A data file: header (DYCXVPBD, version, reserved), one language block, and per code one
	 * type 3 resource whose media bytes follow inline, at the offset the resource names.
	 */
	public static byte[] bookData(int langNo, int[] codes, int mediaSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("DYCXVPBD");
		out.writeInt(1);
		out.writeShort(0);
		out.writeInt(1);
		out.writeInt(langNo);
		out.writeInt(codes.length);
		Random random = new Random(codes[0]);
		for (int code : codes) {
			out.writeInt(code);
			out.writeInt(1);
			out.writeInt(3);
			out.writeLong(out.size() + 8 + 8 + 1);
			out.writeLong(mediaSize);
			out.writeByte(0);
			byte[] media = new byte[mediaSize];
			random.nextBytes(media);
			out.write(media);
		}
		out.flush();
		return bytes.toByteArray();
	}

	static void png(File file, int w, int h, int rgb, String word) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(new Font("DejaVu Sans", Font.BOLD, h / 6));
		g.drawString(word, w / 10, h / 2);
		g.dispose();
		file.getParentFile().mkdirs();
		ImageIO.write(img, "png", file);
	}

	public static void main(String[] args) throws IOException {
		File content = new File(args[0]);
		png(new File(content, "qr.png"), 240, 240, 0x000000, "QR");
		File animals = new File(content, "books/1001");
		png(new File(animals, "icon_light.png"), 90, 120, 0xE65100, "Animals");
		png(new File(animals, "icon_dark.png"), 90, 120, 0x5D4037, "Animals");
		Files.write(new File(animals, "animals.dat").toPath(), bookData(1, new int[] { 3001, 3002 }, 40000));
		File colours = new File(content, "books/1002");
		png(new File(colours, "icon_light.png"), 90, 120, 0x1E88E5, "Colours");
		png(new File(colours, "icon_dark.png"), 90, 120, 0x37474F, "Colours");
		Files.write(new File(colours, "colours_1.dat").toPath(), bookData(1, new int[] { 4001, 4002 }, 30000));
		Files.write(new File(colours, "colours_2.dat").toPath(), bookData(1, new int[] { 4003, 4004 }, 30000));
		byte[] video = new byte[20000];
		new Random(5001).nextBytes(video);
		new File(content, "media/videos").mkdirs();
		Files.write(new File(content, "media/videos/5001.mp4").toPath(), video);
		byte[] apk = new byte[200000];
		new Random(2).nextBytes(apk);
		new File(content, "upgrade").mkdirs();
		Files.write(new File(content, "upgrade/app-2.apk").toPath(), apk);
	}
}
