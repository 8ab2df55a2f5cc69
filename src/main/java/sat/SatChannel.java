package sat;

import android.content.Context;
import android.util.Log;

import ftdi.FtdiDriver;
import ftdi.FtdiPort;
import protocol.ResponseState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SatChannel implements SatTransport {

	// Contexto Android
	public static Context context = null;
	// Driver usb-serial
	public static FtdiDriver driver = null;
	// Serial associada ao driver
	public FtdiPort port = null;

	// Canal atualmente associado
	public int deviceIndex = 0;

	// Variaveis para recepcao
	public final byte[] buffer;
	public int responseLength = 0;
	public String response;

	// Variaveis de negociacao do protocolo
	public int satVersion = 0;
	public int frameSize = 4096;
	public int maxFrameSize = 4096;
	public int minFrameSize = 4096;

	// Indica qua a conexao foi feita
	public boolean connected = false;

	// Construtor
	public SatChannel(Context contexto) {
		// Guarda Context
		context = contexto;

		// Aloca buffer de recepcao
		buffer = new byte[8192];
	}

	@Override
	public String sendCommand(int timeout, String command) {
		// Guarda retorno
		String resposta = null;

		try {
			while (openDevice()) {
				// Testa se é realmente o Sat
				if (ping()) {
					// Efetua negociacao de tamanho do pacote (sat novo)
					configureProtocol();

					// Envia comando e recebe resposta
					if (sendFrame(command) > 0) {
						if (readResponse(timeout) > 0) {
							resposta = response;
							break;
						}
					}

					break;
				}

				// Fecha porta
				releasePort();

				// Tenta proxima
				deviceIndex++;
			}
		} catch (Exception eb) {
			Log.i("CanalUSB", "envia() Exception no envio");
			eb.printStackTrace();
			resposta = null;
		}

		if (resposta == null) {
			// Garante reconexao no canal
			connected = false;

			Log.i("CanalUSB", "envia() timeout default");
		}

		// Fecha serial
		if (port != null) {
			synchronized (port) {
				if (port.isOpen()) {
					port.close();
					port = null;
				}
			}
		}

		// Retorna a resposta ou null se nao houver
		return resposta;
	}

	// Abre dispositivo
	public final boolean openDevice() {
		if (port != null)
			return false;
			
		try {
			driver = FtdiDriver.getInstance(context);
		} catch (FtdiDriver.DriverException e) {
			Log.i("CanalUSB", "CanalUSB() getInstance falhou");
			e.printStackTrace();
		}

		if (driver == null) {
			Log.i("CanalUSB", "CanalUSB() ftdid2xx nulo");
			return false;
		}

		FtdiDriver.rescan();
		int devCount = driver.countDevices(context);
		if (deviceIndex >= devCount) {
			deviceIndex = 0;
			Log.i("CanalUSB", "CanalUSB() dispositivo nao encontrado no indice: "
					+ deviceIndex);
			return false;
		}

		// Obtem info de todas as instancias
		FtdiDriver.DeviceInfo[] deviceInfo = new FtdiDriver.DeviceInfo[devCount];

		synchronized (driver) {
			for (int i = 0; i < devCount; i++) {
				deviceInfo[i] = driver.devices.get(i).info;
			}
		}
		
		// Encontra um dispositivo do tipo 0x05
		while (deviceIndex < devCount) {
			if (deviceInfo[deviceIndex].type == 0x05)
				break;
			deviceIndex++;
		}

		// Nao localizou
		if (deviceIndex >= devCount) {
			deviceIndex = 0;
			return false;
		}
	
		
		// Obtem porta
		port = driver.openByIndex(context, deviceIndex);

		if (port == null) {
			Log.i("CanalUSB", "CanalUSB() openByIndex falhou");
			return false;
		}

		if (!port.isOpen()) {
			// Solta a porta que nao abriu, para a proxima tentativa abrir de novo
			port = null;
			return false;
		}

		port.reset();

		// Tentar 3 Mbauds
		port.setBaudRate(3000000);

		port.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);

		port.setFlowControl((short) 0);
	
		Log.i("CanalUSB", "CanalUSB() SAT encontrado no canal:" + deviceIndex);
				
		return true;
	}

	// Verifica conexao ou necessidade de reconexao e efetua ping
	public final boolean ping() {
		// Se já estiver conectado e inicializado retorna logo
		if (connected)
			return connected;

		// Obtem string de retorno
		String sResp = null;
		String strPing = "\0";

		// Envia e aguarda retorno em 1s
		sendFrame(strPing);
		int len = readResponse(1);

		// Se recebeu verifica se a resposta é compatível
		if (len >= 3) {
			sResp = response.substring(0, 3);

			if (sResp.compareTo("SAT") == 0) {
				// Obtem a versao do SAT
				try {
					satVersion = Integer.parseInt(response.substring(3));
				} catch (Exception e) {
					// Assumir pior caso se nao veio a versao
					satVersion = 0;
				}

				// Retorna que encontrou o sat no canal
				connected = true;
				Log.i("CanalUSB", "PingSat() ping: sucesso");
			}

			sResp = "PingSat() ping: " + response;
		} else {
			sResp = "PingSat() ping: falha";
		}

		Log.i("CanalUSB", sResp);

		// Retorna fim
		return connected;
	}

	public final void configureProtocol() {
		// Inicialmente usar 4096
		frameSize = 4096;

		// Nao vai mudar o tamanho do comando se o sat ja for antigo
		if (satVersion == 0) 
			return;

		// Se o tamanho igual a 4096 nao vai perder tempo configurando
		if (maxFrameSize == 4096) 
			return;

		// Configura frame com o tamanho maximo
		Log.i("CanalUSB", "configuraProtocolo() Configurando protocolo em: "
				+ maxFrameSize);
		sendFrame("0|0|1|" + maxFrameSize); // Comando de negociacao de tamanho

		// Testa retorno
		if (readResponse(1) > 2) {
			// Marca tamanho do frame
			frameSize = maxFrameSize;
		}
	}

	// Envia frame serial e pacotes
	public final int sendFrame(String command) {
		byte[] header = new byte[6];
		int length = 0;
		int frameLength;
		byte[] frame;
		byte[] buffer;
		int offset = 0;
		boolean error = false;

		response = null;

		// Testa comprimir comando
		if (command.length() > 1) {
			// Obtem frame
			frame = command.getBytes();

			// Comprime comando
			java.util.zip.Deflater compresor = new java.util.zip.Deflater();
			int compression_level = 6; // 0 to 9: 1 means best speed, 9 means
										// best compression, 6 means default
										// compression.
			compresor.setLevel(compression_level);
			compresor.setInput(frame);
			compresor.finish();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int byte_size;
			while (!compresor.finished()) {
				byte_size = compresor.deflate(buf, 0, buf.length);
				bos.write(buf, 0, byte_size);
			}
			compresor.end();
			frame = bos.toByteArray();
		} else {
			frame = command.getBytes();
		}

		// Obtem tamanho do pacote
		frameLength = frame.length;

		// Limpa o buffer do canal e nao espera
		if(port!=null) port.clearBuffers(true, false);

		// Calcula e monta cabecalho do frame
		header[0] = 0x02;
		header[1] = (byte) (frameLength & 0XFF);
		header[2] = (byte) ((frameLength >> 8) & 0XFF);
		header[3] = (byte) ((frameLength >> 16) & 0XFF);
		header[4] = (byte) ((frameLength >> 24) & 0XFF);
		header[5] = 0x03;

		// Envia cabecalho
		writeBytes(5, header);

		if (command.length() <= 1) {
			length = frameLength;
			buffer = frame;
			offset = 0;
			byte[] checksum = computeChecksum(length, buffer);
			writeBytes(length, buffer);
			writeBytes(4, checksum);
			buffer = new byte[1];
			System.arraycopy(header, 5, buffer, 0, 1);
			writeBytes(1, buffer);
		} else {
			byte[] checksum;

			length = frameLength;
			buffer = frame;
			offset = 0;

			int lengthAux = 0;
			int offsetAux = 0;
			int portion = 0;
			byte b_ack = 0x00;
			while (length > 0) {
				// Pacotes de 1024 bytes
				portion = 1024 - lengthAux;
				if (length <= portion) {
					portion = length;
				}

				if ((buffer.length - offset) > 0) {
					byte[] buffer2 = new byte[buffer.length - offset];
					System.arraycopy(buffer, offset, buffer2, 0,
							buffer.length - offset);
					writeBytes(portion, buffer2);
				} else {
					writeBytes(portion, null);
				}

				offset += portion;
				length -= portion;
				lengthAux += portion;

				if ((lengthAux >= 1024) || (length == 0)) {
					// Calcula e envia checksum
					if ((buffer.length - offsetAux) > 0) {
						byte[] buffer2 = new byte[buffer.length - offsetAux];
						System.arraycopy(buffer, offsetAux, buffer2, 0,
								buffer.length - offsetAux);
						checksum = computeChecksum(lengthAux, buffer2);
					} else {
						checksum = computeChecksum(lengthAux, null);
					}
					writeBytes(4, checksum);

					// Aguarda ACK 1 segundo
					if (readBytes(1, 1000) > 0) {
						b_ack = this.buffer[0];
					} else {
						b_ack = 0x00;
					}

					if (b_ack == 0x05) {
						offsetAux = offset;
						lengthAux = 0;
					} else if (b_ack == 0x15) {
						// Reenvia o pacote
						offset -= lengthAux;
						length += lengthAux;
						lengthAux = 0;
					} else {
						// Erro a resposta nao é ACK ou nack
						error = true;
						Log.i("CanalUSB",
								"enviaProtocolo() Erro ack parcial: != "
										+ String.format("%02X", b_ack));
						break;
					}
				}
			}

			if (error) {
				return 0;
			}

			buffer = new byte[1];
			System.arraycopy(header, 5, buffer, 0, 1);
			writeBytes(1, buffer);
		}

		return 1;
	}

	// Envia os bytes pela serial
	public final void writeBytes(int length, byte[] buffer) {
		// Verifica se foi aberto
		if (port == null)
			return;

		// Verifica aberto
		boolean open = true;
		synchronized (port) {
			open = port.opened;
		}

		if (!open)
			return;

		port.purge((byte) 0x02);
		port.write(buffer, length);
	}

	// Faz a leitura de vários bytes do buffer serial
	public final int readBytes(int length, int timeout) {
		// Verifica se foi aberto
		if (port == null)
			return 0;

		// Verifica aberto
		boolean open = true;
		synchronized (port) {
			open = port.opened;
		}

		if (!open)
			return 0;

		if (length < 0) {
			return 0;
		}

		int lengthAux = length;
		int accum = 0;

		responseLength = 0;

		// Configura o leitor de bytes primario
		byte sValue[] = new byte[length];
		long startTime = System.currentTimeMillis();

		// Aguarda o recebimento de todos os bytes ou o timeout
		while (lengthAux > 0 && !(timeout + startTime < System.currentTimeMillis())) {
			// Faz leitura do canal
			int readCount = port.available();
			if (readCount > 0) {
				if (readCount > lengthAux) {
					readCount = lengthAux;
				}

				int receivedCount = port.read(sValue, readCount);

				// Copia para a saida
				for (int i = 0; i < receivedCount; i++) {
					buffer[responseLength + i] = sValue[i];
				}

				accum += receivedCount;
				responseLength += receivedCount;
				lengthAux -= receivedCount;
			}
		}

		if (lengthAux > 0) {
			Log.i("CanalUSB", "leDados() timeout no recebimento");
		}

		// Retorna o comprimento de bytes recebidos
		return accum;
	}

	// Efetua a leitura da resposta
	public final int readResponse(int timeout) {
		// Tamanho de bloco usado na leitura
		int tamOrig = frameSize;

		// Prepara para processamento em bloco
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Aguarda ACK ou NACK
		byte bValue = 0x00;
		while (readBytes(1, 2000) > 0) {
			bValue = buffer[0];
			if (bValue == 0x15 || bValue == 0x06) {
				break;
			}
		}

		if (bValue == 0x15) { // NACK - NAO ENVIOU
			Log.i("CanalUSB", "respostaSAT() falha no envio");
			return -2;
		}

		if (bValue != 0x06) { // OUTRO TIPO DE ERRO
			Log.i("CanalUSB", "respostaSAT() nada recebido");
			return 0;
		}

		int state = 1;
		long sTick = 0;
		long declaredLength = 0;
		int blockLength = 0;
		int length = 0;

		// Maquina de estados
		stateLoop:
		while (true) {
			switch (ResponseState.ordinal(state)) {
			case ResponseState.READ_HEADER:
				// Le o cabecalho
				sTick = System.currentTimeMillis();
				readBytes(5, timeout * 1000);
				// fall through
			case 1:
				if (responseLength < 5) {
					// Verifica se deu timeout
					if (timeout * 1000 + sTick < System.currentTimeMillis()) {
						Log.i("CanalUSB", "respostaSAT() timeout header");
						return -1;
					}
					state = 2;
					continue;
				}
				// fall through
			case 2:
				if (buffer[0] != 0x02) {
					state = 2;
					continue;
				}

				// Capturar o tamanho do frame
				declaredLength = (toUnsigned(buffer[1]) | (toUnsigned(buffer[2]) << 8)) | (toUnsigned(buffer[3]) << 16) | (toUnsigned(buffer[4]) << 24);

				// Guarda tick de controle para calcular timeout
				sTick = System.currentTimeMillis();

				length = tamOrig;
				blockLength = (int) declaredLength;
				state = 4;
				// fall through
			case ResponseState.READ_BLOCK:
				// Leitura e montagem do bloco
				int framePos = 0;

				while (blockLength > 0) {
					int portion = length - framePos;
					if (blockLength <= portion) {
						portion = blockLength;
					}

					// Aguarda leitura
					int received = readBytes(portion, 200);
					if (received == portion) {
						// Escreve para processamento em bloco
						bos.write(buffer, 0, responseLength);

						framePos += portion;
						blockLength -= portion;
						length += tamOrig;

						// Envia ACK
						writeControl((byte) 0x05);
						continue;
					}

					if (received == 0) {
						if (frameSize == maxFrameSize) {
							if (minFrameSize > maxFrameSize) {
								minFrameSize = maxFrameSize;
							}

							maxFrameSize /= 2;

							// Atingiu o tamanho minimo
							if (maxFrameSize < 32) {
								maxFrameSize = 32;
							}
						}

						// Envia NACK
						writeControl((byte) 0x03);

						Log.i("CanalUSB", "respostaSAT() nada recebido");

						return -1;
					}

					Log.i("CanalUSB", "respostaSAT() recebimento incompleto");

					// Envia NACK e tenta de novo
					writeControl((byte) 0x15);
				}

				if (blockLength != 0) {
					continue;
				}
				// fall through
			case 4:
				buffer[0] = 0x00;

				// Escreve para processamento em bloco
				bos.write(buffer, 0, 1);
				break stateLoop;
			case ResponseState.END:
				break stateLoop;
			}
		}

		// Aguarda ETX
		if (readBytes(1, 100) < 1) {
			if (frameSize == maxFrameSize) {
				if (minFrameSize > maxFrameSize) {
					minFrameSize = maxFrameSize;
				}

				maxFrameSize /= 2;

				// Atingiu o tamanho minimo
				if (maxFrameSize < 32) {
					maxFrameSize = 32;
				}
			}

			// Envia NACK
			writeControl((byte) 0x03);

			Log.i("CanalUSB", "respostaSAT() ETX nao recebido");

			return -1;
		}

		if (buffer[0] != 0x03) {
			Log.i("CanalUSB", "respostaSAT() ETX invalido");

			if (frameSize == maxFrameSize) {
				if (minFrameSize > maxFrameSize) {
					minFrameSize = maxFrameSize;
				}

				maxFrameSize /= 2;

				// Atingiu o tamanho minimo
				if (maxFrameSize < 32) {
					maxFrameSize = 32;
				}
			}

			// Envia NACK
			writeControl((byte) 0x03);

			return -1;
		}

		// Envia ACK
		writeControl((byte) 0x06);

		if (declaredLength == 0)
			declaredLength = 1;

		if (declaredLength > 1) {
			// Processa
			byte[] compressed = bos.toByteArray();

			ByteArrayInputStream bis = new ByteArrayInputStream(
					compressed);

			// decompress the bytes
			java.util.zip.InflaterInputStream iis = new java.util.zip.InflaterInputStream(
					bis);
			ByteArrayOutputStream inflated = new ByteArrayOutputStream(
					compressed.length);

			try {
				while (true) {
					int b = iis.read();
					if (b == -1)
						break;
					inflated.write(b);
				}
				iis.close();
				inflated.close();
			} catch (IOException e) {
				// Resposta corrompida ou truncada
				Log.i("CanalUSB", "respostaSAT() falha ao descomprimir");
				return -1;
			}

			response = new String(inflated.toByteArray(), StandardCharsets.UTF_8);
			// Fim do processamento
		}

		return (int) declaredLength;
	}

	// Envia um comando byte por vez
	public final void writeControl(byte value) {
		byte[] buffer = new byte[1];
		buffer[0] = value;
		writeBytes(1, buffer);
	}

	public static long toUnsigned(byte b) {
		return b & 0xFF;
	}

	// Calcula checksum
	public static byte[] computeChecksum(int length, byte[] buffer) {
		int offset = 0;
		long cks = 0;
		int portion = 0;

		while (length > 0) {
			portion = 4;
			if (length <= portion) {
				portion = length;
			}

			// Inicializa portion
			long word = buffer[offset] & 0xFF;

			// Prosseguir calculo do cks
			if (portion > 1) {
				word |= toUnsigned(buffer[offset + 1])  << 8;
				if (portion > 2) {
					word |= toUnsigned(buffer[offset + 2]) << 16;
					if (portion > 3) {
						word |= toUnsigned(buffer[offset + 3]) << 24;
					}
				}
			}

			// Faz XOR
			cks ^= word;

			offset += portion;
			length -= portion;
		}

		return new byte[] { (byte) (cks & 0xFF),
				(byte) ((cks >> 8) & 0xFF),	
				(byte) ((cks >> 16) & 0xFF),
				(byte) ((cks >> 24) & 0xFF) };
	}

	// Libera
	public final void releasePort(){
		// Fecha serial
		if (port != null) {
			synchronized (port) {
				if (port.isOpen()) {
					port.close();
					port = null;
				}
			}
		}
	}
}
