package jp.galvoza.greenplanet2;
