/*
 * Holds one download_info row as the service loads it, carrying what DownloadUtil.downloadFile
 * needs: url, target folder, name, gameId and the row's type.
 */
package com.cydavel.ccreader.codelib.download;

public class DownloadTask {

	private String name;

	/**
	 * Passed to downloadFile as its type, where 1 turns off progress broadcasts and the per-chunk
	 * state check.
	 */
	private int type;

	private String gameId;

	private String filePath;

	/**
	 * Either 0 or -1 when filled from the table, and startDownload skips tasks holding -1.
	 */
	private int state;

	private String url;

	private String progress;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {

		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

}
