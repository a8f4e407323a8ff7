package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for Robolectric's ShadowBasicTagTechnology, which fakes connect, close and isConnected
 * without the tag service: these run Android's own code, so NfcA and Ndef reach the tag service
 * (SIC4310Tag). Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagTechnology {
	@RealObject
	private Object realObject;

	@Implementation
	protected boolean isConnected() {
		return reflector(TechReflector.class, realObject).isConnected();
	}

	@Implementation
	protected void connect() throws IOException {
		reflector(TechReflector.class, realObject).connect();
	}

	@Implementation
	protected void reconnect() throws IOException {
		reflector(TechReflector.class, realObject).reconnect();
	}

	@Implementation
	protected void close() throws IOException {
		reflector(TechReflector.class, realObject).close();
	}

	@ForType(className = "android.nfc.tech.BasicTagTechnology")
	interface TechReflector {
		@Direct
		boolean isConnected();

		@Direct
		void connect() throws IOException;

		@Direct
		void reconnect() throws IOException;

		@Direct
		void close() throws IOException;
	}
}
