package com.zenrotec.coppercubeplayer;

/**
 * Rectangle held by its edges. Nothing keeps left <= right or top <= bottom.
 */
public final class IntRect	
{	
	int				left;			 
	int				top;			 
	int				right;			 
	int				bottom;		 
};
