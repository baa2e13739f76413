/*
 * Looks up MPEG-2 video profile/level limits. R_max scales a base rate from VideoBufferEB by one
 * million. VBV_max returns a fixed size for the listed profile/level pairs and falls back to
 * VideoBufferEB.PLBoom for any other pair. Both accept either a combined
 * profile_and_level_indication, split by SequenceExtensionDecoder, or separate codes.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;

public class TSTDConstants {
	/** R_max for a combined profile_and_level_indication */
	public static int R_max(int profileAndLevelIndication) {
		return R_max(SequenceExtensionDecoder.extractProfile(profileAndLevelIndication),SequenceExtensionDecoder.extractLevel(profileAndLevelIndication));	
	}
	public static int R_max(int profile,int level) {
		// Base rate times 10^6 in int arithmetic, so a base of 15 gives 15000000; a base above
		// 2147 would overflow.
		return VideoBufferEB.rMaxBase(profile,level)*1000000;
	}
	public static int VBV_max(int profileAndLevelIndication) {
		return VBV_max(SequenceExtensionDecoder.extractProfile(profileAndLevelIndication),SequenceExtensionDecoder.extractLevel(profileAndLevelIndication));
	}
	public static int VBV_max(int profile, int level) {
		// Each break leaves a listed profile whose level is not listed, so that pair also reaches
		// the fallback below.
		switch(profile){
		case 1:// High
			switch(level){
			case 8://High
				return 475136;
			case 6://High 1440
				return 2441216;
			case 4://High Level
				return 3047424;
			}
			break;
		case 2:// Spatial
			switch(level){
			case 6://High 1440
				return 1835008;
			}
			break;
		case 3:// SNR
			switch(level){
			case 10://Low
				return 360448;
			case 8://Main
				return 1212416;
			}
			break;
		case 4:// Main
			switch(level){
			case 10://Low
				return 475136;
			case 8://Main
				return 1835008;
			case 6://High 1440
				return 7340032;
			case 4://High Level
				return 9781248;
			}
			break;
		case 5:// Simple
			switch(level){
			case 8://Main
				return 1835008;
			}
			break;
		}
		// Reached by every unlisted profile and by listed profiles with unlisted levels.
		return VideoBufferEB.PLBoom(profile,level);
	}
}
