package com.syrevel.ikascope.lowlevel.scope;

import java.util.Locale;

public class EngineeringNotation {

	private String _text;
        
        public enum UnitPrefix_t
        {
            FEMTO(-5),
            PICO(-4),
            NANO(-3),
            MICRO(-2),
            MILI(-1),
            PREFIX_NONE(0),
            KILO(1),
            MEGA(2),
            GIGA(3),
            TERA(4),
            PETA(5);
            
            int value;
            
            private UnitPrefix_t(int value) 
            {
                this.value = value;
            }
            
            /**
             * An unknown exponent falls back to PREFIX_NONE; the constructor keeps its exponent
             * within femto..peta, so a value beyond that range is scaled to the last prefix.
             */
            public static UnitPrefix_t get(int value)
            {
                for(UnitPrefix_t mode : UnitPrefix_t.values())
                {
                    if(mode.value == value)
                        return mode;
                }
                return PREFIX_NONE;
            }
        }
        

	/**
	 * Formats to three significant digits with an SI prefix, for example 0.00123 with 3 decimals
	 * gives "1.23 m". Negative values get a leading "-".
	 */
	public EngineeringNotation(double number, int decimals)
	{
		int unit_prefix;
		double number_eng;
		double aux = 0;
		
		/*work on the magnitude; the sign is prepended at the end*/
		if(number > 0)
			aux = round_to_digits(number, decimals);
		else
			aux = round_to_digits(-1 * number, decimals);

		if(aux == 0)
		{
			number_eng = 0;
			unit_prefix = 0;
		}
		else
		{
			// The exponent is floored to a multiple of three, which picks the prefix. For 0.00123,
			// log10 is about -2.9, and -2.9 / 3 floors to -1, which is milli. It is taken from the
			// three digits printed, so 999.7 gives 1.00 k, and kept within femto..peta.
			unit_prefix = (int) Math.floor(Math.log10(round_to_digits(Math.abs(aux), 3))/3);
			unit_prefix = Math.max(UnitPrefix_t.FEMTO.value, Math.min(UnitPrefix_t.PETA.value, unit_prefix));
			number_eng = aux / Math.pow(10, unit_prefix * 3);
		}
		
		_text = String.format(Locale.US, "%.3g", number_eng);
		// Pads with a point and zeros until the text has decimals + 1 characters, counting the
		// point; a text that is already long enough stays unchanged.
		for(int i = _text.length(); i < this.count(_text, ".") + decimals; i++)
		{
			if(i == _text.length() && this.count(_text, ".") == 0)
				_text += ".";
			else
				_text += "0";
		}
		_text += " " + text(UnitPrefix_t.get(unit_prefix));
		
		if(number < 0)
			_text = "-" + _text;
			
	}
	
	public String text()
	{
		return _text;
	}

	private double round_to_digits(double number,int decimals)
	{
		if (number == 0)
			return 0;
		else
		{
			// This rounds to a given number of significant digits, not decimal places. For 1234
			// with 2 decimals: factor 10^(2-4) = 0.01, so the result is 1200.
			double afterPoint = Math.pow(10, decimals-Math.ceil(Math.log10(Math.abs(number))));
			return Math.round(number * afterPoint)  / afterPoint;
		}
	}

	public String text(String units) 
	{
		return _text + units;
	}
	
	public String text(UnitPrefix_t unit)
	{
                String ret = "";
		switch(unit)
		{
		case FEMTO:
			ret = "f";
			break;
		case PICO:
			ret = "p";
			break;
		case NANO:
			ret = "n";
			break;
		case MICRO:
			ret = "\u00b5";
			break;
		case MILI:
			ret = "m";
			break;
		case PREFIX_NONE:
			ret = "";
			break;
		case KILO:
			ret = "k";
			break;
		case MEGA:
			ret = "M";
			break;
		case GIGA:
			ret = "G";
			break;
		case TERA:
			ret = "T";
			break;
		case PETA:
			ret = "P";
		}
		return ret;
	}

	private int count(String text, String substr) 
	{
		int count = 0;
		int idx = 0;
		while (idx != -1)
		{
			idx = text.indexOf(substr, idx);
			if (idx != -1) {
				count++;
				idx += substr.length();
			}
		}

		return count;
	}
}
