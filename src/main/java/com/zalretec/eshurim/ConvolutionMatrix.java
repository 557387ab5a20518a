/*
 * Applies a 3x3 convolution filter to a bitmap. Matrix holds the weights, Factor divides the
 * weighted sum and Offset is added after that. computeConvolution3x3 writes every pixel whose full
 * 3x3 neighbourhood lies inside the source into a new bitmap of the same size and config. It
 * clamps each channel to 0..255 and copies alpha from the centre pixel. Pixels on the outer edge
 * of the result stay as createBitmap left them. setAll and applyConfig fill only the first SIZE by
 * SIZE entries, so the constructor's size must be at least 3.
 */
package com.zalretec.eshurim;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionMatrix 
{
	public static final int SIZE = 3;
 
	public double[][] Matrix;
	public double Factor = 1;
	public double Offset = 1;
	
	
	public ConvolutionMatrix(int size) 
	{
		Matrix = new double[size][size];
	}
	
	public void setAll(double value) 
	{
		for (int x = 0; x < SIZE; ++x) 
		{
			for (int y = 0; y < SIZE; ++y) 
			{
				Matrix[x][y] = value;
			}
		}
	}
	
	public void applyConfig(double[][] config) 
	{
		for(int x = 0; x < SIZE; ++x)
		{
			for(int y = 0; y < SIZE; ++y)
			{
				Matrix[x][y] = config[x][y];
			}
		}
	}
	
	public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) 
	{
		int width = src.getWidth();
		int height = src.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
		int A, R, G, B; 
		int[][] sourceColors = new int[SIZE][SIZE]; 
		 
		// for each height pixel
		for (int y = 0; y < height - 2; ++y) 
		{
			for (int x = 0; x < width - 2; ++x) 
			{
		 
				// get sorrounding pixel color
				for (int i = 0; i < SIZE; ++i) 
				{
					for (int j = 0; j < SIZE; ++j) 
					{
						// The first index is the horizontal offset, so Matrix[i][j] weights column
						// x+i, row y+j.
						sourceColors[i][j] = src.getPixel(x + i, y + j);
					}
				} 
				// get alpha of center pixel
				A = Color.alpha(sourceColors[1][1]);
		 
				// init color sum
				R = 0;
				G = 0;
				B = 0;
		 
				// get sum of RGB on matrix
				for (int i = 0; i < SIZE; ++i) 
				{
					for (int j = 0; j < SIZE; ++j) 
					{
						// Compound assignment to an int truncates the running sum toward zero
						// after each term.
						R += Color.red(sourceColors[i][j]) * matrix.Matrix[i][j];
						G += Color.green(sourceColors[i][j]) * matrix.Matrix[i][j];
						B += Color.blue(sourceColors[i][j]) * matrix.Matrix[i][j];
					}
				}
		 
				// get final Red
				R = (int)(R / matrix.Factor + matrix.Offset); 
				if (R < 0) 
				{ 
					R = 0; 
				}
				else if (R > 255) {

					R = 255; 
				}
		    
				// get final Green
				G = (int)(G / matrix.Factor + matrix.Offset); 
				if (G < 0) { 
					G = 0; 
				} else if (G > 255) { 
					G = 255; 
				} 

				// get final Blue
				B = (int)(B / matrix.Factor + matrix.Offset);
		   
				if (B < 0) 
				{ 
					B = 0; 
				}
				else if (B > 255) 
				{ 
					B = 255; 
				}
				// apply new pixel
				result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B)); 
			} 
		} 
		// final image 
		return result; 
	} 

}
