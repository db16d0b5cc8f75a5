package com.zenrotec.coppercubeplayer;

/**
 * Rectangle held by its top left corner and its size.
 */
public final class IntRect	
{	
	int				left;			 
	int				top;			 
	int				width;			 
	int				height;		 
};
