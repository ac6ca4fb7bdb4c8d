/*
 * Stand-in for the ecodecs library that ScreenCap loads (the real one can't be had here): a
 * baseline JPEG encoder for grayscale pictures made of flat 8x8 blocks, enough for the plain
 * picture that the escreenst stand-in captures.
 */
#include <string.h>

typedef struct {
    unsigned char *out;
    int len, cap;
    unsigned int bits;
    int nbits;
} writer;

static void put_byte(writer *w, int b) {
    if (w->len < w->cap) w->out[w->len] = (unsigned char)b;
    w->len++;
}

static void put_bits(writer *w, unsigned int code, int n) {
    while (n-- > 0) {
        w->bits = (w->bits << 1) | ((code >> n) & 1);
        if (++w->nbits == 8) {
            put_byte(w, w->bits & 0xff);
            if ((w->bits & 0xff) == 0xff) put_byte(w, 0); /* byte stuffing */
            w->bits = 0;
            w->nbits = 0;
        }
    }
}

static void put_marker(writer *w, int marker, const unsigned char *data, int n) {
    put_byte(w, 0xff);
    put_byte(w, marker);
    put_byte(w, (n + 2) >> 8);
    put_byte(w, (n + 2) & 0xff);
    for (int i = 0; i < n; i++) put_byte(w, data[i]);
}

/* the standard luminance DC table */
static const unsigned char dc_bits[16] = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
/* an AC table with the end-of-block symbol alone (and one spare, so no code is all ones) */
static const unsigned char ac_bits[16] = {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

/*
 * Encodes a picture of blocks_w x blocks_h flat blocks whose gray levels are given row by row.
 * Returns the JPEG's length, or -1 when it does not fit into cap bytes.
 */
int ecodecs_encode_gray_blocks(const unsigned char *levels, int blocks_w, int blocks_h,
                               unsigned char *out, int cap) {
    writer w = {out, 0, cap, 0, 0};
    unsigned char seg[64 + 32];
    unsigned int dc_code[12];
    int dc_len[12];
    int width = blocks_w * 8, height = blocks_h * 8;

    /* canonical Huffman codes of the DC table */
    unsigned int code = 0;
    int k = 0;
    for (int len = 1; len <= 16; len++) {
        for (int i = 0; i < dc_bits[len - 1]; i++, k++) {
            dc_code[k] = code++;
            dc_len[k] = len;
        }
        code <<= 1;
    }

    put_byte(&w, 0xff);
    put_byte(&w, 0xd8);
    seg[0] = 0;
    for (int i = 0; i < 64; i++) seg[1 + i] = 1;
    put_marker(&w, 0xdb, seg, 65);
    unsigned char sof[] = {8, height >> 8, height & 0xff, width >> 8, width & 0xff, 1, 1, 0x11, 0};
    put_marker(&w, 0xc0, sof, sizeof sof);
    seg[0] = 0x00;
    memcpy(seg + 1, dc_bits, 16);
    for (int i = 0; i < 12; i++) seg[17 + i] = (unsigned char)i;
    put_marker(&w, 0xc4, seg, 29);
    seg[0] = 0x10;
    memcpy(seg + 1, ac_bits, 16);
    seg[17] = 0x00;
    seg[18] = 0x01;
    put_marker(&w, 0xc4, seg, 19);
    unsigned char sos[] = {1, 1, 0x00, 0, 63, 0};
    put_marker(&w, 0xda, sos, sizeof sos);

    int previous = 0;
    for (int b = 0; b < blocks_w * blocks_h; b++) {
        int dc = 8 * (levels[b] - 128); /* the DC coefficient of a flat block */
        int diff = dc - previous;
        previous = dc;
        int magnitude = diff < 0 ? -diff : diff;
        int category = 0;
        while (magnitude >> category) category++;
        put_bits(&w, dc_code[category], dc_len[category]);
        if (category > 0) put_bits(&w, diff < 0 ? diff - 1 : diff, category);
        put_bits(&w, 0, 2); /* end of block: no AC coefficients */
    }
    if (w.nbits > 0) put_bits(&w, 0x7f, 8 - w.nbits);
    put_byte(&w, 0xff);
    put_byte(&w, 0xd9);
    return w.len <= cap ? w.len : -1;
}
