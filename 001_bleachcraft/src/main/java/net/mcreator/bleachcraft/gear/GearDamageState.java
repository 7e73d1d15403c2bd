/*
 * Stores each piece's wear as text of the form key=torn or key=torn/burnt, with entries joined by
 * ';'. The pair is packed into one code from 0 to 15, torn plus four times burnt. Every read
 * parses the whole string, and every write parses it, edits one entry and re-encodes. The result
 * therefore comes back normalized: keys lowercased, stages clamped to 0 to 3, and undamaged pieces
 * dropped.
 */
package net.mcreator.bleachcraft.gear;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GearDamageState {
	private GearDamageState() {
	}

	public static Map<String, Integer> parse( String encoded ) {
		final Map<String, Integer> out = new LinkedHashMap<>();
		// Null or blank text means no damage.
		if ( encoded == null || encoded.trim().isEmpty() ) {
			return out;
		}
		final String[] entries = encoded.split( ";" );
		for ( final String entry : entries ) {
			if ( entry == null || entry.isEmpty() ) {
				continue;
			}
			final int idx = entry.indexOf( '=' );
			if ( idx <= 0 || idx >= entry.length() - 1 ) {
				continue;
			}
			final String key = entry.substring( 0, idx ).trim().toLowerCase( Locale.ROOT );
			if ( key.isEmpty() ) {
				continue;
			}
			final String value = entry.substring( idx + 1 ).trim();
			try {
				final int slash = value.indexOf( '/' );
				/* Without a slash the value is the torn stage only, with no burns. */
				final int torn = clampStage( Integer.parseInt( slash < 0 ? value : value.substring( 0, slash ).trim() ) );
				final int burnt = slash < 0 ? 0 : clampStage( Integer.parseInt( value.substring( slash + 1 ).trim() ) );
				final int code = code( torn, burnt );
				if ( code > 0 ) {
					// Zero codes are left out, and for a repeated key the last entry wins.
					out.put( key, code );
				}
			} catch ( NumberFormatException ignored ) {
			}
		}
		return out;
	}

	public static String encode( Map<String, Integer> stages ) {
		if ( stages == null || stages.isEmpty() ) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for ( final Map.Entry<String, Integer> entry : stages.entrySet() ) {
			final String key = entry.getKey() == null ? "" : entry.getKey().trim().toLowerCase( Locale.ROOT );
			final int code = clampCode( entry.getValue() == null ? 0 : entry.getValue() );
			if ( key.isEmpty() || code <= 0 ) {
				continue;
			}
			if ( sb.length() > 0 ) {
				sb.append( ';' );
			}
			// A piece torn 2 and burnt 1, code 6, is written as 2/1; with no burns the /0 is left
			// off, which parse reads back as burnt 0.
			sb.append( key ).append( '=' ).append( torn( code ) );
			if ( burnt( code ) > 0 ) {
				sb.append( '/' ).append( burnt( code ) );
			}
		}
		return sb.toString();
	}

	public static int getStage( String encoded, String gear ) {
		return torn( getCode( encoded, gear ) );
	}

	public static int getBurnStage( String encoded, String gear ) {
		return burnt( getCode( encoded, gear ) );
	}

	public static int getCode( String encoded, String gear ) {
		if ( gear == null || gear.isEmpty() || encoded == null || encoded.isEmpty() ) {
			return 0;
		}
		return parse( encoded ).getOrDefault( gear.trim().toLowerCase( Locale.ROOT ), 0 );
	}

	public static String setStage( String encoded, String gear, int stage ) {
		// Rewrites the torn half and keeps the stored burn stage; setBurnStage below does the
		// opposite.
		return setCode( encoded, gear, code( stage, getBurnStage( encoded, gear ) ) );
	}

	public static String setBurnStage( String encoded, String gear, int stage ) {
		return setCode( encoded, gear, code( getStage( encoded, gear ), stage ) );
	}

	public static String setCode( String encoded, String gear, int code ) {
		final Map<String, Integer> stages = parse( encoded );
		final String key = gear == null ? "" : gear.trim().toLowerCase( Locale.ROOT );
		final int clamped = clampCode( code );
		// A blank key changes nothing but still returns the normalized text.
		if ( key.isEmpty() ) {
			return encode( stages );
		}
		// A zero code removes the entry instead of writing =0.
		if ( clamped <= 0 ) {
			stages.remove( key );
		} else {
			stages.put( key, clamped );
		}
		return encode( stages );
	}

	public static int code( int torn, int burnt ) {
		// Both halves are clamped first, so torn 2 and burnt 3 give 2 + 12 = 14, and the code
		// never exceeds 15.
		return clampStage( torn ) + 4 * clampStage( burnt );
	}

	/** Combat wear stage in the low two bits. */
	public static int torn( int code ) {
		return clampCode( code ) & 0b11;
	}

	/** Fire burn stage in the high two bits. */
	public static int burnt( int code ) {
		return clampCode( code ) >> 2;
	}

	public static int clampStage( int stage ) {
		return Math.max( 0, Math.min( 3, stage ) );
	}

	public static int clampCode( int code ) {
		return Math.max( 0, Math.min( 15, code ) );
	}
}
