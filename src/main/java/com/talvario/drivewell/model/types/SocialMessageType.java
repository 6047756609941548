/*
 * Two social message kinds with an integer code mapping: 0 is CHEER and 1 is TAUNT.
 */
package com.talvario.drivewell.model.types;

public enum SocialMessageType {
    CHEER,
    TAUNT;
 
    public static SocialMessageType getSocialMessageType(int type){
    	switch(type){
    		case 0: return CHEER;
    		case 1: return TAUNT;
    		// Any other code, e.g. 7, falls back to CHEER.
    		default: return CHEER;
		}
    }    
    
    public static int getSocialMessageCode(SocialMessageType type){
    	switch(type){
    		case CHEER: return 0;
    		case TAUNT: return 1;
    		default: return 0;
		}
    }
}
