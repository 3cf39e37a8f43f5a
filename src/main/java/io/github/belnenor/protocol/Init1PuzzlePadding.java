package io.github.belnenor.protocol;

public final class Init1PuzzlePadding {

  private Init1PuzzlePadding() {}

  // Right-aligns the solution in a 64-byte buffer, keeping only its last 64 bytes if longer.
  public static byte[] padSolutionTo64Bytes(byte[] solutionBytes) {
    byte[] padded = new byte[64];
    int copyLen = Math.min(solutionBytes.length, 64);
    int srcStart = Math.max(0, solutionBytes.length - 64);
    // A 20-byte solution lands at offsets 44-63; a 70-byte one drops its first 6 bytes.
    System.arraycopy(solutionBytes, srcStart, padded, 64 - copyLen, copyLen);
    return padded;
  }
}
