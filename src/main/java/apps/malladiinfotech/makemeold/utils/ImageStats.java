package apps.malladiinfotech.makemeold.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageStats {
	public int width, height;
	private float scale = 1.0F;
	private int[] pixels, maskPixels, scratchPixels;
	private boolean hasMask;
	
	int leftAverage, rightAverage;
	boolean centerCached = false;
	
	public ImageStats(Bitmap b){
		loadBitmap(b);
	}
	
	public ImageStats(Bitmap b, float scale){
		this.scale = scale;
		// Regions passed to the stats methods stay in the source bitmap's coordinates.
		// scaledWithin maps them by this same scale and keeps them within the scaled size.
		b = Bitmap.createScaledBitmap(b, (int)((float)b.getWidth() * scale), (int)((float)b.getHeight() * scale), true);
		loadBitmap(b);
	}
	
	/**
	 * Loads the bitmap's ARGB pixels into the pixels array
	 * @param b - The source bitmap
	 */
	public void loadBitmap(Bitmap b){
		width = b.getWidth();
		height = b.getHeight();
		pixels = new int[width * height];
		
		b.getPixels(pixels, 0, width, 0, 0, width, height);
	}
	
	/**
	 * Converts the current pixels array to a Bitmap
	 */
	public Bitmap toBitmap(){
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Calculates the median color for the given region
	 * @param region - The region containing the pixels
	 */
	public RgbColor medianColor(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return null;
		}
		List<Integer> red = new ArrayList<Integer>();
		List<Integer> green = new ArrayList<Integer>();
		List<Integer> blue = new ArrayList<Integer>();

		for(int y = Math.round(region.origin.y); y < Math.round(region.origin.y) + Math.round(region.size.height); y++){
			for(int x = Math.round(region.origin.x); x < Math.round(region.origin.x) + Math.round(region.size.width); x++){
				int index = width * y + x;
				
				// Fully transparent pixels are skipped. This also keeps the 255/alpha
				// un-premultiply below from dividing by zero.
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				// skip any pixels not under the mask if there is one
				if(hasMask && ((maskPixels[index] >> 24) & 0xFF) == 0) continue;
				
				int r = (pixels[index] >> 16) & 0xFF;
				int g = (pixels[index] >> 8) & 0xFF;
				int b = (pixels[index]) & 0xFF;
				
				// un-pre-multiply the color so the median color isn't biased by alpha
				float f = 255.0F / (float)((pixels[index] >> 24) & 0xFF);
				b = (int)((float)b * f);
				g = (int)((float)g * f);
				r = (int)((float)r * f);
				
				blue.add(b);
				green.add(g);
				red.add(r);
			}
		}
		Collections.sort(blue);
		Collections.sort(green);
		Collections.sort(red);
		
		if(blue.size() <= 0){
			return null;
		}
		// For an even count this takes the upper middle element; 4 samples give index 2. Each
		// channel is sorted on its own, so the result need not match any single pixel.
		int medianIndex = blue.size() / 2;
		int b = blue.get(medianIndex);
		int g = green.get(medianIndex);
		int r = red.get(medianIndex);
		
		return new RgbColor(r, g, b);
	}
	
	public RgbColor averageColor(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return null;
		}
		
		int px = 0;
		int avg_r = 0, avg_g = 0, avg_b = 0;
		for(int y = Math.round(region.origin.y); y < Math.min(height, Math.round(region.origin.y) + Math.round(region.size.height)); y++){
			for(int x = Math.round(region.origin.x); x < Math.min(width, Math.round(region.origin.x) + Math.round(region.size.width)); x++){
				int index = width * y + x;
				
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				// skip any pixels not under the mask if there is one
				if(hasMask && ((maskPixels[index] >> 24) & 0xFF) == 0) continue;
				
				px++;
				float f = 255.0F / (float)((pixels[index] >> 24) & 0xFF);
				avg_b += (int)((float)((pixels[index]) & 0xFF) * f);
				avg_g += (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				avg_r += (int)((float)((pixels[index] >> 16) & 0xFF) * f);
			}
		}
		// If no pixel was counted, this returns black (0,0,0) instead of null.
		if(px == 0) px++;
		
		return new RgbColor(avg_r / px, avg_g / px, avg_b / px);
	}
	
	public int averageLightness(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return -1;
		}
		
		int px = 0, avg = 0;
		for(int y = Math.round(region.origin.y); y < Math.min(height, Math.round(region.origin.y) + Math.round(region.size.height)); y++){
			for(int x = Math.round(region.origin.x); x < Math.min(width, Math.round(region.origin.x) + Math.round(region.size.width)); x++){
				int index = width * y + x;
				
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				// skip any pixels not under the mask if there is one
				if(hasMask && ((maskPixels[index] >> 24) & 0xFF) == 0) continue;
				
				float f = 255.0F / (float)((pixels[index] >> 24) & 0xFF);
				int red = (int)((float)((pixels[index] >> 16) & 0xFF) * f);
				int green = (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				int blue = (int)((float)((pixels[index]) & 0xFF) * f);
				int lightness = (Math.max(Math.max(red, green), blue) + Math.min(Math.min(red, green), blue)) / 2;

				if(((pixels[index] >> 24) & 0xFF) > 0){
					avg += lightness;
					px++;
				}
			}
		}
		
		// A region with no opaque pixel returns -1, as an empty one does.
		int mean = px == 0 ? -1 : avg / px;
		
		return mean;
	}
	
	public int medianBrightness(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return -1;
		}

		List<Integer> brightness = new ArrayList<Integer>();
		for(int y = Math.round(region.origin.y); y < Math.min(height, Math.round(region.origin.y) + Math.round(region.size.height)); y++){
			for(int x = Math.round(region.origin.x); x < Math.min(width, Math.round(region.origin.x) + Math.round(region.size.width)); x++){
				int index = width * y + x;
				
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				// skip any pixels not under the mask if there is one
				if(hasMask && ((maskPixels[index] >> 24) & 0xFF) == 0) continue;
				
				float f = 255.0F / (float)((pixels[index] >> 24) & 0xFF);
				int b = (int)((float)((pixels[index]) & 0xFF) * f);
				int g = (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				int r = (int)((float)((pixels[index] >> 16) & 0xFF) * f);
				
				int v = (r + g + b) / 3;
				
				brightness.add(v);
			}
		}
		Collections.sort(brightness);
		
		if(brightness.size() <= 0){
			return 0;
		}

		int medianIndex = brightness.size() / 2;

		return brightness.get(medianIndex);
	}
	
	public void applyColorTransfer(RgbColor leftColor, RgbColor rightColor, float opacity, int l1, int l2){
		// If the left and right colours are equal, the per-pixel interpolation is skipped.
		boolean colorDifferent = (leftColor.red != rightColor.red || leftColor.green != rightColor.green || leftColor.blue != rightColor.blue);

		// get the average lightness for the left and right halves of the image
		int leftLightness, rightLightness;
		if(centerCached){
			leftLightness = leftAverage;
			rightLightness = rightAverage;
		}else{
			// Each half is width / 2 wide, so with an odd width the last column is left out. A
			// width of 101 gives 50 + 50. The halves are given in the source's size, which
			// averageLightness scales back to the pixels.
			leftLightness = averageLightness(new Rect(0, 0, width / 2 / scale, height / scale));
			rightLightness = averageLightness(new Rect(width / 2 / scale, 0, width / 2 / scale, height / scale));
		}
		// These are the per-side shifts that bring each half's average lightness to the targets l1
		// and l2.
		int lightnessDiff1 = l1 - leftLightness, lightnessDiff2 = l2 - rightLightness;
		
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				int index = width * y + x;
				
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				
				RgbColor pixel;
				int lightnessDiff;
				
				if(colorDifferent){
					// blend between the two colors and lightness shifts across the image width
					pixel = interpolateColor(leftColor, rightColor, FaceWarper.remapValue(x, 0, width, 0.0F, 1.0F));
					// The lightness shift moves linearly from the left side's shift at x = 0 to
					// the right side's near x = width.
					lightnessDiff = (int)FaceWarper.remapValue(x, 0, width, lightnessDiff1, lightnessDiff2);
				}else{
					// same color on both sides: use it with the left lightness shift
					pixel = leftColor;
					lightnessDiff = lightnessDiff1;
				}
				
				// un-pre-multiply the image color
				float f = 255.0F / (float)((pixels[index] >> 24) & 0xFF);
				int b = (int)((float)((pixels[index]) & 0xFF) * f);
				int g = (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				int r = (int)((float)((pixels[index] >> 16) & 0xFF) * f);
				
				int min = (Math.min(Math.min(pixel.red, pixel.green), pixel.blue));
				int max = (Math.max(Math.max(pixel.red, pixel.green), pixel.blue));
				int imageRange = (Math.max(Math.max(r, g), b) - Math.min(Math.min(r, g), b));
				int plateRange = (max - min);
				float range = (imageRange > plateRange ? (float)plateRange / (float)imageRange : (float)imageRange / (float)plateRange);
				// range is the smaller colour spread divided by the larger, so it stays in 0..1.
				// For example, an image spread of 50 against a plate spread of 100 gives 0.5. If
				// both spreads are 0 the result is NaN, and these branches turn it into 0 so a
				// grey pixel gets no tint.
				if(range == Float.POSITIVE_INFINITY){
					range = (range > 0.0F ? 1.0F : 0.0F);
				}else if(Float.isNaN(range)){
					range = (range > 0.0F ? 1.0F : 0.0F);
				}
				
				int median = (pixel.red + pixel.green + pixel.blue) / 3;
				
				// Only the plate colour's deviation from its own grey mean is added, so the plate
				// tints the pixel without changing its brightness. The lightness shift then moves
				// all channels by the same amount.
				r = (int)(r + (float)(pixel.red - median) * opacity * range) + lightnessDiff;
				g = (int)(g + (float)(pixel.green - median) * opacity * range) + lightnessDiff;
				b = (int)(b + (float)(pixel.blue - median) * opacity * range) + lightnessDiff;
				
				if(r > 255) r = 255;
				if(g > 255) g = 255;
				if(b > 255) b = 255;
				
				if(r < 0) r = 0;
				if(g < 0) g = 0;
				if(b < 0) b = 0;

				// pre-multiply again before setting the pixel
				float alpha = (float)((pixels[index] >> 24) & 0xFF) / 255.0F;
				r = (int)((float)r * alpha);
				g = (int)((float)g * alpha);
				b = (int)((float)b * alpha);
				
				// The original alpha byte is kept. Only the colour channels are rewritten, and
				// they are premultiplied again by that alpha.
				pixels[index] = ((pixels[index] >> 24) & 0xFF) << 24 | r << 16 | g << 8 | b;
			}
		}
	}
	
	public int findWhitePoint(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return -1;
		}
		
		int maxIllumination = 0;

		int[] lum = new int[256];
		// The clip count is 0.1% of the whole image, not of the region. A 1000x800 image gives
		// 800.
		int clip = (int)((float)(width * height) * 0.001f);
		
		// histogram the luminance of the region
		for(int y = Math.round(region.origin.y); y < Math.round(region.origin.y) + Math.round(region.size.height); y++){
			for(int x = Math.round(region.origin.x); x < Math.round(region.origin.x) + Math.round(region.size.width); x++){
				int index = width * y + x;
				int r = (pixels[index] >> 16) & 0xFF;
				int g = (pixels[index] >> 8) & 0xFF;
				int b = (pixels[index]) & 0xFF;
				
				int l = (r + g + b) / 3;
				
				lum[l]++;
			}
		}
		
		// scan for the point where 0.1% of the image starts; the low end is not subtracted
		int minLuminance = 0;
		for(int i = 0; i < 256; i++){
			// This loop only scans; minLuminance stays 0, so the result equals maxIllumination.
			if(lum[i] > clip) break;
		}
		
		// find the point where 0.1% of the image stops
		for(int i = 255; i >= 0; i--){
			// This is the highest luminance bin holding more than the clip count. If no bin
			// qualifies, the result is 0.
			if(lum[i] > clip){
				maxIllumination = i;
				break;
			}
		}

		return maxIllumination - minLuminance;
	}
	
	/**
	 * Pushes each channel away from the given level, scaled by the strength and the mask
	 * @param strength - Adjustment strength
	 * @param level - The level the channels are pushed away from
	 */
	public void adjustShadows(float strength, int level){
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				int index = width * y + x;
				
				if(((pixels[index] >> 24) & 0xFF) == 0) continue;
				
				float mask = 1.0F;
				if(hasMask){
					int m = ((maskPixels[index] >> 24) & 0xFF);
					
					// A mask alpha of 0 gives a weight of 0, so those pixels are left as they are.
					mask = (float)m / 255.0F;
				}
				
				int a = (pixels[index] >> 24) & 0xFF;
				
				float f = 255.0F / (float)a;
				int r = (int)((float)((pixels[index] >> 16) & 0xFF) * f);
				int g = (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				int b = (int)((float)((pixels[index]) & 0xFF) * f);
				
				// Channels below level move down and channels above it move up. For example, level
				// 128, r 100, strength 0.5 and mask 1 give 100 - 14 = 86.
				int nrlValue = (int)(r - mask * ((float)(level - r) * strength));
				int nglValue = (int)(g - (float)(level - g) * strength * mask);
				int nblValue = (int)(b - (float)(level - b) * strength * mask);
				
				if(nrlValue > 255) nrlValue = 255;
				if(nglValue > 255) nglValue = 255;
				if(nblValue > 255) nblValue = 255;
				
				if(nrlValue < 0) nrlValue = 0;
				if(nglValue < 0) nglValue = 0;
				if(nblValue < 0) nblValue = 0;
				
				f = ((float)a / 255f);
				
				nrlValue = (int)((float)nrlValue * f);
				nglValue = (int)((float)nglValue * f);
				nblValue = (int)((float)nblValue * f);
				
				pixels[index] = (a << 24) | (nrlValue << 16) | (nglValue << 8) | (nblValue);
			}
		}
	}
	
	/**
	 * A level of 255 makes every pixel fully grey (the channel mean), and 0 leaves the pixel
	 * unchanged.
	 */
	public void desaturate(int level){
		for(int i = 0; i < pixels.length; i++){
			int a = (pixels[i] >> 24) & 0xFF;
			
			float f = 255.0F / (float) a;
			int r = (int)((float)((pixels[i] >> 16) & 0xFF) * f);
			int g = (int)((float)((pixels[i] >> 8) & 0xFF) * f);
			int b = (int)((float)((pixels[i]) & 0xFF) * f);
			
			int l = (b + g + r) / 3;
			
			int nb = (int)(b - (float)(b - l) * ((float)level / 255.0f));
			int ng = (int)(g - (float)(g - l) * ((float)level / 255.0f));
			int nr = (int)(r - (float)(r - l) * ((float)level / 255.0f));
			
			if(nr > 255) nr = 255;
			if(ng > 255) ng = 255;
			if(nb > 255) nb = 255;
			
			if(nr < 0) nr = 0;
			if(ng < 0) ng = 0;
			if(nb < 0) nb = 0;
			
			f = ((float)a / 255f);
			
			nr = (int)((float)nr * f);
			ng = (int)((float)ng * f);
			nb = (int)((float)nb * f);
			
			pixels[i] = (a << 24) | (nr << 16) | (ng << 8) | (nb);
		}
	}
	
	/**
	 * Blurs each pixel in place by averaging the pixels along its row and column within the radius,
	 * alternating the scan direction on each iteration.
	 * @param radius - Length of box blur edges
	 * @param iterations - Number of times to iterate through the image during blurring
	 */
	public void boxBlur(int radius, int iterations){
		int i = 0;
		
		for(int j = 0; j < iterations; j++){
			// The scan direction alternates each iteration: even iterations go forward, odd ones
			// backward.
			if(i == 0){
				// Forward
				for(int y = 0; y < height; y++){
					for(int x = 0; x < width; x++){
						blurPixel(x, y, radius, i);
					}
				}
				
				i = 1;
			}else{
				// Backward
				for(int y = height - 1; y >= 0; y--){
					for(int x = width - 1; x >= 0; x--){
						blurPixel(x, y, radius, i);
					}
				}
				i = 0;
			}
		}
	}
	
	public void blurPixel(int x, int y, int radius, int direction){
		int px = 0;
		int ri = 0, ai = 0, gi = 0, bi = 0;
		int index = width * y + x;
		
		if(direction == 1){
			// The window takes radius samples on one side and radius - 1 on the other, along both
			// the row and the column, so the centre pixel is counted twice. The pixels are updated
			// in place, so neighbours blurred earlier in the same pass feed into later ones.
			for(int yy = y - radius; yy < y + radius; yy++){
				if(yy >= 0 && yy < height && x >= 0 && x < width){
					int sample = width * yy + x;
					ai += (pixels[sample] >> 24) & 0xFF;
					ri += (pixels[sample] >> 16) & 0xFF;
					gi += (pixels[sample] >> 8) & 0xFF;
					bi += (pixels[sample]) & 0xFF;
					px++;
				}
			}
			for(int xx = x - radius; xx < x + radius; xx++){
				if(xx >= 0 && xx < width && y >= 0 && y < height){
					int sample = width * y + xx;
					ai += (pixels[sample] >> 24) & 0xFF;
					ri += (pixels[sample] >> 16) & 0xFF;
					gi += (pixels[sample] >> 8) & 0xFF;
					bi += (pixels[sample]) & 0xFF;
					px++;
				}
			}
		}else{
			for(int yy = y + radius; yy > y - radius; yy--){
				if(yy >= 0 && yy < height && x >= 0 && x < width){
					int sample = width * yy + x;
					ai += (pixels[sample] >> 24) & 0xFF;
					ri += (pixels[sample] >> 16) & 0xFF;
					gi += (pixels[sample] >> 8) & 0xFF;
					bi += (pixels[sample]) & 0xFF;
					px++;
				}
			}
			for(int xx = x + radius; xx > x - radius; xx--){
				if(xx >= 0 && xx < width && y >= 0 && y < height){
					int sample = width * y + xx;
					ai += (pixels[sample] >> 24) & 0xFF;
					ri += (pixels[sample] >> 16) & 0xFF;
					gi += (pixels[sample] >> 8) & 0xFF;
					bi += (pixels[sample]) & 0xFF;
					px++;
				}
			}
		}
		

		if(px == 0) px += 1;
		pixels[index] = ((ai / px) << 24) | ((ri / px) << 16) | ((gi / px) << 8) | ((bi / px));
	}
	
	/**
	 * Lifts and desaturates the image in proportion to the mask
	 * @param lift - Amount added to each channel under the mask
	 * @param desaturate - Desaturation amount under the mask
	 */
	public void liftWithMask(int lift, float strength, float desaturate, int maxIllumination){
		// Without a mask the weight stays 0, so lift and desaturate have no effect.
		float mask = 0.0F;
		
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				int index = width * y + x;
				
				if(hasMask){
					// weight each pixel by the mask's alpha
					int m = ((maskPixels[index] >> 24) & 0xFF);
					if(m == 0){
						mask = 0.0F;
					}else{
						mask = (float)m / 255.0F;
					}
				}
				
				int a = (pixels[index] >> 24) & 0xFF;
				
				float f = 255.0F / (float)a;
				int r = (int)((float)((pixels[index] >> 16) & 0xFF) * f);
				int g = (int)((float)((pixels[index] >> 8) & 0xFF) * f);
				int b = (int)((float)((pixels[index]) & 0xFF) * f);
				int l = (r + g + b) / 3;
				
				r += lift * mask;
				g += lift * mask;
				b += lift * mask;
				
				// Desaturation pulls each channel towards l, the mean taken before the lift,
				// weighted by desaturate and the mask.
				int nr = (int)(r - (float)(r - l) * desaturate * mask);
				int ng = (int)(g - (float)(g - l) * desaturate * mask);
				int nb = (int)(b - mask * ((float)(b - l) * desaturate));
				
				if(nr > 255) nr = 255;
				if(ng > 255) ng = 255;
				if(nb > 255) nb = 255;
				
				if(nr < 0) nr = 0;
				if(ng < 0) ng = 0;
				if(nb < 0) nb = 0;
				
				double f2 = a / 255.0;
				
				pixels[index] = (a << 24) | ((int)(nr * f2) << 16) | ((int)(ng * f2) << 8) | ((int)(nb * f2));
			}
		}
	}
	
	/**
	 * Perform linear interpolation between two colors in the RGB color space
	 * @param c1 - Start color
	 * @param c2 - End color
	 * @param f - Distance between end color (0-1.0)
	 */
	public RgbColor interpolateColor(RgbColor c1, RgbColor c2, float f){
		// f is clamped to 0..1, so the result always lies between c1 and c2.
		f = (f < 0.0F ? 0.0F : f > 1.0F ? 1.0F : f);
		float l = 1.0F - f;
		
		RgbColor newColor = new RgbColor();
		newColor.red = (int)((float)c1.red * l + (float)c2.red * f);
		newColor.green = (int)((float)c1.green * l + (float)c2.green * f);
		newColor.blue = (int)((float)c1.blue * l + (float)c2.blue * f);
		
		return newColor;
	}
	
	public Rect createRegion(int x, int y, int width, int height){
		return new Rect(x, y, width, height);
	}
	
	public void setMask(Bitmap mask){
		maskPixels = null;
		
		if(mask != null){
			hasMask = true;
			// The mask is resized to the pixel buffer's size so that index lookups into maskPixels
			// line up with pixels.
			if(mask.getWidth() != width || mask.getHeight() != height){
				mask = Util.createScaledBitmap(mask, width, height);
			}

			maskPixels = new int[width * height];
			mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
		}else{
			hasMask = false;
		}
		
		// This asks the runtime to collect the dropped mask array and bitmap.
		System.gc();
	}
	
	public void autoLevels(Rect region){
		region = region.scaledWithin(scale, width, height);
		
		if(region.size.width == 0 || region.size.height == 0){
			return;
		}
		int low = 0;
		int high = 0;

		int lum[] = new int[256];
		int clip = (int)((float)(width * height) * 0.001f);
		
		// histogram the region
		for(int y = Math.round(region.origin.y); y < Math.round(region.origin.y) + Math.round(region.size.height); y++){
			for(int x = Math.round(region.origin.x); x < Math.round(region.origin.x) + Math.round(region.size.width); x++){
				int index = width * y + x;
				int r = (pixels[index] >> 16) & 0xFF;
				int g = (pixels[index] >> 8) & 0xFF;
				int b = (pixels[index]) & 0xFF;
				
				int l = (r + g + b) / 3;
				
				lum[l]++;
			}
		}
		
		// scan for the points where 0.1% of the image starts and stops
		for(int i = 0; i < 256; i++){
			low = i;
			if(lum[i] > clip) break;
		}
		
		for(int i = 255; i >= 0; i--){
			high = i;
			if(lum[i] > clip) break;
		}
		
		for(int i = 0; i < height * width; i++){
			int red = (int)FaceWarper.remapValue((float)((pixels[i] >> 16) & 0xFF), (float)low, (float)high, 0.0F, 255.0F);
			int green = (int)FaceWarper.remapValue((float)((pixels[i] >> 8) & 0xFF), (float)low, (float)high, 0.0F, 255.0F);
			int blue = (int)FaceWarper.remapValue((float)(pixels[i] & 0xFF), (float)low, (float)high, 0.0F, 255.0F);
			
			if(blue > 255) blue = 255;
			if(green > 255) green = 255;
			if(red > 255) red = 255;
			
			if(blue < 0) blue = 0;
			if(green < 0) green = 0;
			if(red < 0) red = 0;
			
			pixels[i] = ((red << 16) | (pixels[i] & ~0xFFFFFF) | (green << 8) | (blue));
		}
	}
	
	public void recycle(){
		pixels = null;
		scratchPixels = null;
		maskPixels = null;
		
		// This asks the runtime to collect the released arrays. The object must not be used for
		// pixel work after this call.
		System.gc();
	}
}
